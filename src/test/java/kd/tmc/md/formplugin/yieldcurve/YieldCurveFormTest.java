/*
 * Drives the yield-curve form, with both tab plug-ins on one view, through operations, binding,
 * import, tab selection, value changes and the insert-date child form, and checks the structure
 * and zero-rate entries it builds. openForm clears the store, sets reference date 2026-01-01,
 * basis ACT_360, a 3M and 180D date axis and three tools, then clears the changed flag, so each
 * test starts unbuilt and unchanged. assertStructureEntry holds the rows every successful rebuild
 * must give, and column reads one field down an entry's rows in order.
 */
package kd.tmc.md.formplugin.yieldcurve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.orm.Database;
import kd.tmc.fbp.common.util.TcDateUtils;

class YieldCurveFormTest {

    /**
     * Shown once per cancelled operation when the tool data is incomplete or a tool is not after
     * the reference date.
     */
    private static final String TIP_INPUT = "tip: 请录入参考日期，以及各金融工具的到期日和利率，到期日须晚于参考日期。";

    private final YieldCurveTabStructPlugin structPlugin = new YieldCurveTabStructPlugin();
    private FormView view;
    private FormModel model;
    private Tab tabap;

    private static Date day(String text) {
        return TcDateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    private static DynamicObject dateAxis(String... points) {
        return Database.save("tbd_dateaxis", new DynamicObject("entrys", new DynamicObjectCollection(
                Stream.of(points).map(point -> new DynamicObject("point", point)).toArray(DynamicObject[]::new))));
    }

    private List<Object> column(String entry, String field) {
        return model.getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @BeforeEach
    void openForm() {
        Database.clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("md_yieldcurve");
        view = new FormView(parameter, structPlugin, new YieldCurveTabZeroPlugin());
        model = view.getModel();
        tabap = view.getControl("tabap");
        model.setValue("referdate", day("2026-01-01"));
        model.setValue("basis", "ACT_360");
        model.setValue("dateaxis", dateAxis("3M", "180D"));
        // The tools lie 90, 180 and 360 days after the reference date; the third is kept off the
        // curve.
        Object[][] tools = {{"2026-04-01", "4", true}, {"2026-06-30", "4", true}, {"2026-12-27", "5", false}};
        for (Object[] tool : tools) {
            model.getEntryEntity("fintoolentry").add(new DynamicObject("date_fin", day((String) tool[0]),
                    "rate_fin", new BigDecimal((String) tool[1]), "isforcurve_fin", tool[2]));
        }
        model.setDataChanged(false);
    }

    private void assertStructureEntry() {
        assertEquals(List.of(day("2026-04-01"), day("2026-06-30"), day("2026-12-27")), column("structentry", "date_struct"));
        // Under ACT_360 those spans are 0.25, 0.5 and 1 year, so the factors are 1/(1 + 0.04 ×
        // 0.25) = 0.9900990099, 1/(1 + 0.04 × 0.5) = 0.9803921569 and 1/(1 + 0.05) = 0.9523809524,
        // rounded half up to 10 places.
        assertEquals(List.of(new BigDecimal("0.9900990099"), new BigDecimal("0.9803921569"), new BigDecimal("0.9523809524")),
                column("structentry", "implieddf_struct"));
        assertEquals(List.of(true, true, false), column("structentry", "isforcurve_struct"));
    }

    @Test
    void fintoolOperationsRebuildTheStructureEntryAndOnlyFintoolcalTips() {
        // fintoolcalnotip and save rebuild silently and leave the flag false; fintoolcal adds a
        // success notification and the flag set true beforehand stays true, since the rebuild
        // restores whatever flag it found.
        assertTrue(view.invokeOperation("fintoolcalnotip"));
        assertStructureEntry();
        model.deleteEntryData("structentry");
        model.setDataChanged(false);
        assertTrue(view.invokeOperation("save"));
        assertStructureEntry();
        assertTrue(view.getNotifications().isEmpty());
        assertFalse(model.getDataChanged());

        model.setDataChanged(true);
        assertTrue(view.invokeOperation("fintoolcal"));
        assertStructureEntry();
        assertEquals(List.of("success: 计算成功。"), view.getNotifications());
        assertTrue(model.getDataChanged());
    }

    @Test
    void missingOrEarlyToolDataCancelsAndKeepsTheStructureEntry() {
        // Each fault follows a good build: no reference date, a missing rate, or a tool dated on
        // the reference date, which is not after it.
        List<Consumer<FormModel>> faults = List.of(
                m -> m.setValue("referdate", null),
                m -> m.getEntryEntity("fintoolentry").get(2).set("rate_fin", null),
                m -> m.getEntryEntity("fintoolentry").get(1).set("date_fin", day("2026-01-01")));
        for (Consumer<FormModel> fault : faults) {
            openForm();
            view.invokeOperation("fintoolcalnotip");
            fault.accept(model);
            // Each of the three operations is cancelled and shows the tip, and the earlier rows
            // stay because a failed rebuild deletes nothing.
            for (String operation : new String[]{"save", "fintoolcal", "fintoolcalnotip"}) {
                assertFalse(view.invokeOperation(operation), operation);
            }
            assertStructureEntry();
            assertEquals(List.of(TIP_INPUT, TIP_INPUT, TIP_INPUT), view.getNotifications());
        }
    }

    @Test
    void bindingDataOutsideAddNewAndImportingRebuildTheStructureEntry() {
        // In the form's default status binding builds nothing; once the status is EDIT binding
        // rebuilds, and afterImportData rebuilds as well.
        view.bindData();
        assertTrue(model.getEntryEntity("structentry").isEmpty());
        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        view.bindData();
        assertStructureEntry();

        model.deleteEntryData("structentry");
        structPlugin.afterImportData(new ImportDataEventArgs(view));
        assertStructureEntry();
    }

    @Test
    void selectingTheZeroRateTabBuildsOneRowPerDateAxisPoint() {
        model.deleteEntryData("structentry");
        model.setDataChanged(false);
        // Selecting the tab first rebuilds the emptied structure entry, then makes one zero row
        // per axis point; 3M and 180D from 2026-01-01 fall on the first two tool dates, so their
        // factors are the tools' own, and the expected rates equal (1/df)^(1/t) − 1 in percent:
        // 1.01^4 − 1 = 4.0604% and 1.02^2 − 1 = 4.04%, the last digits coming from the 10-place
        // factor.
        tabap.select("tabzerorate");
        assertStructureEntry();
        assertEquals(List.of(day("2026-04-01"), day("2026-06-30")), column("zeroentry", "date_zero"));
        assertEquals(List.of(new BigDecimal("0.9900990099"), new BigDecimal("0.9803921569")), column("zeroentry", "disfactor_zero"));
        assertEquals(List.of(new BigDecimal("4.0604010004"), new BigDecimal("4.0399999921")), column("zeroentry", "zerorate_zero"));
        assertEquals("ACT_360", model.getValue("basis_a"));
        // Building on tab selection leaves the changed flag false.
        assertFalse(model.getDataChanged());
    }

    @Test
    void bindingOnTheZeroRateTabAndChangingTheDateAxisRebuildTheZeroEntry() {
        tabap.select("tabzerorate");
        model.deleteEntryData("zeroentry");
        view.bindData();
        // Binding while the zero-rate tab is selected rebuilds the zero entry.
        assertEquals(2, model.getEntryEntity("zeroentry").size());

        // The new basis is copied into basis_a, and an axis of the single point 1M leaves one row,
        // 2026-02-01.
        view.changeValue("basis", "ACT_365");
        view.changeValue("dateaxis", dateAxis("1M"));
        assertEquals(List.of(day("2026-02-01")), column("zeroentry", "date_zero"));
        assertEquals("ACT_365", model.getValue("basis_a"));
    }

    @Test
    void fewerThanTwoCurvePointsEmptyTheZeroEntryWithATip() {
        tabap.select("tabzerorate");
        // With the second tool off the curve only one curve point is left, so the zero entry is
        // emptied with a tip, while the first selection showed none.
        model.getEntryEntity("fintoolentry").get(1).set("isforcurve_fin", false);
        tabap.select("tabzerorate");
        assertTrue(model.getEntryEntity("zeroentry").isEmpty());
        assertEquals(List.of("tip: 收益率曲线构造及计算至少需要两个折现因子，请添加金融工具。"), view.getNotifications());
    }

    @Test
    void anInsertedDateTakesItsPlaceInDateOrder() {
        tabap.select("tabzerorate");
        // The child form is modal and receives the reference date as epoch milliseconds in text.
        assertTrue(view.invokeOperation("insertdate"));
        FormShowParameter dateForm = view.getShownForms().get(0);
        assertEquals("md_yieldcurve_date", dateForm.getFormId());
        assertEquals(ShowType.Modal, dateForm.getOpenStyle().getShowType());
        assertEquals(String.valueOf(day("2026-01-01").getTime()), dateForm.getCustomParam("referdate"));

        // 2026-05-01 is 120 days out, a third of the way from the 90-day to the 180-day point; the
        // expected factor 0.9868527603 equals 1/(1.01^(2/3) × 1.02^(1/3)), the two factors blended
        // on their logarithms.
        view.closeChildForm(dateForm, day("2026-05-01"));
        assertEquals(new BigDecimal("0.9868527603"), model.getEntryEntity("zeroentry").get(1).get("disfactor_zero"));
        assertEquals(new BigDecimal("4.0502000115"), model.getEntryEntity("zeroentry").get(1).get("zerorate_zero"));
        // Dates before, between and after the points each take their place in order; inserting
        // 2026-05-01 again and closing with null add no row, leaving five.
        view.closeChildForm(dateForm, day("2026-02-01"));
        view.closeChildForm(dateForm, day("2026-09-01"));
        view.closeChildForm(dateForm, day("2026-05-01"));
        view.closeChildForm(dateForm, null);
        assertEquals(List.of(day("2026-02-01"), day("2026-04-01"), day("2026-05-01"), day("2026-06-30"), day("2026-09-01")),
                column("zeroentry", "date_zero"));
        assertEquals(new BigDecimal("0.9965785304"), model.getEntryEntity("zeroentry").get(0).get("disfactor_zero"));
        assertEquals(new BigDecimal("0.9736206313"), model.getEntryEntity("zeroentry").get(4).get("disfactor_zero"));
    }
}
