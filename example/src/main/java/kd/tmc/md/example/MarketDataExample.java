/*
 * Plays the platform's part for this module's plug-ins on the stand-ins in stubs/: saves a few
 * records, opens the forms with their plug-ins, performs one user action per job and prints what
 * the platform would show. Run with no arguments for the sample quote example/quote.json, or with
 * <quote.json> <importtype> to check that file.
 */
package kd.tmc.md.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.Database;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.md.formplugin.forex.ForexQuoteImportService;
import kd.tmc.md.formplugin.forex.ForexQuoteListPlugin;
import kd.tmc.md.formplugin.marketdata.MarketDataList;
import kd.tmc.md.formplugin.yieldcurve.YieldCurveTabStructPlugin;
import kd.tmc.md.formplugin.yieldcurve.YieldCurveTabZeroPlugin;

public class MarketDataExample {

    /**
     * The records are saved first because the later steps read or delete them while handling
     * events; each section then drives one plug-in through its view the way a user action would.
     */
    public static void main(String[] args) throws IOException {
        // The date axis keeps its terms in the entrys collection; the curve form below makes one
        // zero-rate row per point of it.
        DynamicObject dateAxis = Database.save("tbd_dateaxis", new DynamicObject("number", "DA-01", "entrys",
                new DynamicObjectCollection(Stream.of("1M", "3M", "6M", "1Y")
                        .map(point -> new DynamicObject("point", point)).toArray(DynamicObject[]::new))));
        // The stored quote carries three pairs in define, and its id is what the history action
        // filters on.
        DynamicObject quote = Database.save("md_forexquote", new DynamicObject("billno", "FQ-2026-001",
                "issuetime", TcDateUtils.stringToDate("2026-12-17 09:00:00", "yyyy-MM-dd HH:mm:ss"),
                "define", new DynamicObjectCollection(new DynamicObject("quotetype", "USD/CNY"),
                        new DynamicObject("quotetype", "EUR/CNY"), new DynamicObject("quotetype", "EUR/USD"))));
        // Each md_yieldline gets an md_yieldcurve_f7 record with the same id, so the delete
        // further down has a record to remove; status A is the status the delete accepts.
        for (String currency : new String[]{"CNY", "EUR"}) {
            DynamicObject line = Database.save("md_yieldline", new DynamicObject("billno", "YC-" + currency,
                    "currency", new DynamicObject("number", currency), "billstatus", "A"));
            Database.save("md_yieldcurve_f7", new DynamicObject("id", line.get("id"), "billno", "YC-" + currency));
        }
        System.out.println("saved: tbd_dateaxis " + dateAxis + "\n       md_forexquote " + quote
                + "\n       md_yieldline " + Database.records("md_yieldline")
                + "\n       md_yieldcurve_f7 " + Database.records("md_yieldcurve_f7"));

        System.out.println("\n== forex-quote list: history of the selected quote, then a child form closes");
        ForexQuoteListPlugin forexList = new ForexQuoteListPlugin();
        FormView forexView = listView("md_forexquote", forexList);
        BillList forexBills = forexView.getControl("billlistap");
        // The history action uses only the first selected row and opens nothing without a
        // selection.
        forexBills.getSelectedRows().add(new ListSelectedRow(quote.get("id"), "A"));
        forexList.itemClick(new ItemClickEvent(forexView, "bar_history"));
        // History opens md_forexquote_h as a list whose filter is sourcebillid equal to the
        // selected id, hence the cast to ListShowParameter.
        for (FormShowParameter shown : forexView.getShownForms()) {
            System.out.println("shown: " + shown.getFormId() + " filtered by "
                    + ((ListShowParameter) shown).getListFilterParameter().getFilter());
        }
        // The callback reloads the list only when this page-cache flag is set and then clears it,
        // so the count printed after is 1 and the flag null.
        forexView.getPageCache().put("needRefreshList", "true");
        forexList.billClosedCallBack(new BillClosedCallBackEvent(forexView));
        System.out.println("list reloaded " + forexBills.getRefreshCount() + " time(s); needRefreshList now "
                + forexView.getPageCache().get("needRefreshList"));

        System.out.println("\n== market-data list md_yieldline: delete the selected curves");
        FormView lineView = listView("md_yieldline", new MarketDataList());
        BillList lineBills = lineView.getControl("billlistap");
        // Every saved curve is selected with its own status; a row in any status other than A
        // makes the plug-in refuse the whole delete with an error.
        Database.records("md_yieldline").forEach(line -> lineBills.getSelectedRows()
                .add(new ListSelectedRow(line.get("id"), line.getString("billstatus"))));
        // invokeOperation returns false because the plug-in cancels the list's own delete after
        // removing the selected ids from md_yieldcurve_f7 and updating the view once, so the F7
        // records printed should be gone.
        System.out.println("the list's own delete " + (lineView.invokeOperation("delete") ? "ran" : "cancelled")
                + "; view updated " + lineView.getUpdateViewCount() + " time(s); notifications "
                + lineView.getNotifications() + "; md_yieldcurve_f7 left " + Database.records("md_yieldcurve_f7"));

        System.out.println("\n== yield curve md_yieldcurve, opened to edit");
        FormShowParameter curveParameter = new FormShowParameter();
        curveParameter.setFormId("md_yieldcurve");
        // EDIT matters: bindData rebuilds the structure entry only outside the add-new status.
        curveParameter.setStatus(OperationStatus.EDIT);
        // Both plug-ins share one view and model: one fills structentry from the tools, the other
        // fills zeroentry when its tab is selected or the date axis changes.
        FormView curveView = new FormView(curveParameter, new YieldCurveTabStructPlugin(), new YieldCurveTabZeroPlugin());
        curveView.getModel().setValue("referdate", day("2026-01-05"));
        curveView.getModel().setValue("basis", "ACT_360");
        curveView.getModel().setValue("interptype", "loglinear");
        curveView.getModel().setValue("adjustmethod", "FOLLOWING");
        curveView.getModel().setValue("workcalendar", new DynamicObjectCollection(new DynamicObject("number", "CN")));
        curveView.getModel().setValue("dateaxis", dateAxis);
        // With basis ACT_360 and reference date 2026-01-05 the first tool lies 90 days out, a year
        // fraction of 0.25, so its implied discount factor is 1/(1 + 0.018 × 0.25), about 0.99552.
        String[][] tools = {{"2026-04-05", "1.80"}, {"2026-07-05", "2.00"}, {"2027-01-05", "2.20"}};
        for (String[] tool : tools) {
            curveView.getModel().getEntryEntity("fintoolentry").add(new DynamicObject("isforcurve_fin", true,
                    "date_fin", day(tool[0]), "rate_fin", new BigDecimal(tool[1])));
        }
        // Clearing the changed flag before binding shows that rebuilding the structure entry
        // leaves the flag as it found it.
        curveView.getModel().setDataChanged(false);
        curveView.bindData();
        // fintoolcal rebuilds the structure entry once more and adds a success notification.
        System.out.println("fintoolcal " + (curveView.invokeOperation("fintoolcal") ? "ran" : "cancelled")
                + "; notifications " + curveView.getNotifications());
        printRows("structentry", curveView.getModel().getEntryEntity("structentry"),
                "date_struct", "implieddf_struct", "isforcurve_struct");
        ((Tab) curveView.getControl("tabap")).select("tabzerorate");
        System.out.println("tab tabzerorate selected; basis_a " + curveView.getModel().getValue("basis_a")
                + ", interptype_a " + curveView.getModel().getValue("interptype_a"));
        printRows("zeroentry", curveView.getModel().getEntryEntity("zeroentry"),
                "date_zero", "disfactor_zero", "zerorate_zero");
        // insertdate opens md_yieldcurve_date as a modal child form carrying the reference date as
        // epoch milliseconds in text.
        curveView.invokeOperation("insertdate");
        FormShowParameter dateForm = curveView.getShownForms().get(0);
        System.out.println("shown: " + dateForm.getFormId() + " " + dateForm.getOpenStyle().getShowType()
                + " with referdate " + dateForm.getCustomParam("referdate")
                + ", close callback " + dateForm.getCloseCallBack().getActionId());
        // Closing with a date adds a zero-entry row in date order; 2026-05-20 falls between the 3M
        // and 6M points, while a null or an already present date adds nothing.
        curveView.closeChildForm(dateForm, day("2026-05-20"));
        printRows("zeroentry after inserting 2026-05-20", curveView.getModel().getEntryEntity("zeroentry"),
                "date_zero", "disfactor_zero", "zerorate_zero");

        // Without arguments the sample file and the newandoverride import type are used; the tests
        // use new, override and newandoverride.
        Path file = Path.of(args.length > 0 ? args[0] : "example/quote.json");
        String importType = args.length > 1 ? args[1] : "newandoverride";
        System.out.println("\n== forex-quote import of " + file + ", import type " + importType);
        // The parsed object is handed to the service, which rewrites it in place, so printing it
        // afterwards shows the normalized record: mid prices and mid points added, forward rows of
        // curve-derived pairs dropped, defaults filled in.
        JSONObject data = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        JSONObject option = new JSONObject();
        option.put("importtype", importType);
        try {
            // Each rule the service checks throws KDBizException; faults found in the input rows
            // are gathered into one message, one line each.
            new ForexQuoteImportService().beforeImportData(new BeforeImportDataEventArgs(1, data, null, option));
            System.out.println("passed; the record to import:\n" + JSON.toJSONString(data, SerializerFeature.PrettyFormat));
        } catch (KDBizException e) {
            System.out.println("refused: " + e.getMessage());
        }
    }

    /** A list form of the entity with its list control billlistap, the plug-in attached. */
    private static FormView listView(String entity, AbstractTmcListPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        FormView view = new FormView(parameter, plugin);
        // The plug-ins reach the list through the control key billlistap, so it has to be added
        // before any event is fired.
        view.addControl(new BillList("billlistap", entity));
        return view;
    }

    private static Date day(String text) {
        return TcDateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    private static void printRows(String title, DynamicObjectCollection rows, String... fields) {
        System.out.println(title + ":");
        // Date values print as yyyy-MM-dd, everything else by its toString, which shows the
        // computed factors with all 10 decimal places.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject row : rows) {
            System.out.println("  " + Stream.of(fields).map(field -> field + " "
                    + (row.get(field) instanceof Date ? format.format(row.get(field)) : row.get(field)))
                    .collect(Collectors.joining(", ")));
        }
    }
}
