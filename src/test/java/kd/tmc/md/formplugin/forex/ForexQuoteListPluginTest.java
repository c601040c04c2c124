/*
 * Checks the forex-quote list plug-in on a list view holding the billlistap control: the history
 * button, and the reload done when a child form closes. The plug-in, control and view are instance
 * fields, so JUnit gives each test a fresh set.
 */
package kd.tmc.md.formplugin.forex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;

class ForexQuoteListPluginTest {

    private final ForexQuoteListPlugin plugin = new ForexQuoteListPlugin();
    private final BillList billList = new BillList("billlistap", "md_forexquote");
    private final FormView view = openList();

    private FormView openList() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("md_forexquote");
        FormView list = new FormView(parameter, plugin);
        list.addControl(billList);
        return list;
    }

    @Test
    void historyShowsTheSelectedQuotesHistoryListAndNothingWithoutSelection() {
        // Without a selection the button opens nothing.
        plugin.itemClick(new ItemClickEvent(view, "bar_history"));
        assertTrue(view.getShownForms().isEmpty());

        // With ids 7 and 8 selected only the first is used: one history list, md_forexquote_h,
        // filtered to sourcebillid = 7.
        billList.getSelectedRows().add(new ListSelectedRow(7L, "A"));
        billList.getSelectedRows().add(new ListSelectedRow(8L, "A"));
        plugin.itemClick(new ItemClickEvent(view, "bar_history"));
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("md_forexquote_h", shown.getFormId());
        assertEquals("sourcebillid = 7", shown.getListFilterParameter().getFilter().toString());
    }

    @Test
    void closingAChildFormReloadsOnceOnlyWhenFlagged() {
        // No flag in the page cache means no reload.
        plugin.billClosedCallBack(new BillClosedCallBackEvent(view));
        assertEquals(0, billList.getRefreshCount());

        // The first callback consumes the flag, so the second reloads nothing and the count stays
        // at 1.
        view.getPageCache().put("needRefreshList", "true");
        plugin.billClosedCallBack(new BillClosedCallBackEvent(view));
        plugin.billClosedCallBack(new BillClosedCallBackEvent(view));
        assertEquals(1, billList.getRefreshCount());
        assertNull(view.getPageCache().get("needRefreshList"));
    }
}
