/*
 * Checks the delete handling of the market-data list plug-in: ids 1 to 3 are saved in both F7
 * entities, a list of the given entity is opened with rows selected, and delete is invoked. Every
 * call expects the list's own delete to come back cancelled; what changes is which F7 records are
 * removed and whether the view is updated.
 */
package kd.tmc.md.formplugin.marketdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.Database;

class MarketDataListTest {

    @BeforeEach
    void saveF7Records() {
        Database.clear();
        for (long id = 1; id <= 3; id++) {
            Database.save("md_yieldcurve_f7", new DynamicObject("id", id));
            Database.save("md_interestrate_f7", new DynamicObject("id", id));
        }
    }

    private FormView deleteSelected(String entity, String... statuses) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        FormView view = new FormView(parameter, new MarketDataList());
        BillList billList = new BillList("billlistap", entity);
        view.addControl(billList);
        for (int i = 0; i < statuses.length; i++) {
            // The first row gets id 1 and every later row id 2, so three statuses select ids 1, 2
            // and 2.
            billList.getSelectedRows().add(new ListSelectedRow(i == 0 ? 1L : 2L, statuses[i]));
        }
        assertFalse(view.invokeOperation("delete"));
        return view;
    }

    private List<Object> idsLeft(String entity) {
        return Database.records(entity).stream().map(record -> record.get("id")).toList();
    }

    @Test
    void deleteRemovesTheSelectedIdsFromTheF7EntityAndCancelsTheListsOwn() {
        // Deleting md_yieldline rows removes ids 1 and 2 from md_yieldcurve_f7 only, the repeated
        // id 2 causing no error, and updates the view once; md_interestrate rows go to
        // md_interestrate_f7.
        FormView view = deleteSelected("md_yieldline", "A", "A", "A");
        assertEquals(List.of(3L), idsLeft("md_yieldcurve_f7"));
        assertEquals(3, idsLeft("md_interestrate_f7").size());
        assertEquals(1, view.getUpdateViewCount());

        deleteSelected("md_interestrate", "A");
        assertEquals(List.of(2L, 3L), idsLeft("md_interestrate_f7"));
    }

    @Test
    void aRowNotInSaveStatusBlocksTheWholeDelete() {
        // One row in status C blocks the whole delete: a single error, nothing removed, no view
        // update.
        FormView view = deleteSelected("md_yieldline", "A", "C");
        assertEquals(List.of("error: 数据已经启用，不能删除。"), view.getNotifications());
        assertEquals(3, idsLeft("md_yieldcurve_f7").size());
        assertEquals(0, view.getUpdateViewCount());
    }
}
