/*
 * Stand-in for the treasury base library's list plug-in base: the selection and reload of the
 * list control billlistap.
 */
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The first selected row's primary key, or null when none is selected. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** Every selected row's primary key, in order, repeats kept. */
    protected List<Long> getSelectedIdList() {
        BillList billList = getControl("billlistap");
        return billList.getSelectedRows().stream()
                .map(row -> Long.valueOf(String.valueOf(row.getPrimaryKeyValue())))
                .collect(Collectors.toList());
    }

    protected void reload() {
        this.<BillList>getControl("billlistap").refresh();
    }
}
