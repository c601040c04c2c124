/*
 * Handles two actions on the forex quote list. The history toolbar item opens the md_forexquote_h
 * list, filtered to records whose sourcebillid equals the selected row's id. When a child form
 * closes, the list reloads only if the "needRefreshList" flag has been set in the page cache, and
 * the flag is cleared first.
 */
package kd.tmc.md.formplugin.forex;

import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class ForexQuoteListPlugin extends AbstractTmcListPlugin {
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		
		if ("bar_history".equals(evt.getItemKey())) { // 查看历史版本
			// Nothing opens when no row is selected, because the empty check below skips the whole
			// block.
			Long selectedId = getSelectedId();
			if (EmptyUtil.isNoEmpty(selectedId)) {
				ListShowParameter param = (ListShowParameter) ShowFormHelper.createShowListForm("md_forexquote_h", true, 0, false);
				ListFilterParameter filterParameter = new ListFilterParameter();
				// Matching on sourcebillid means only history records that point back to the
				// selected quote are listed.
				QFilter qFilter = new QFilter("sourcebillid", "=", selectedId);
				filterParameter.setFilter(qFilter);
				param.setListFilterParameter(filterParameter);
				this.getView().showForm(param);
			}
		}
	}
	
	/**
	 * 处理更新历史列表数据标记，需要时刷新列表
	 */
	public void billClosedCallBack(BillClosedCallBackEvent e) {
		if(EmptyUtil.isNoEmpty(getView().getPageCache().get("needRefreshList"))) {
			// Clearing the flag before the reload means later close callbacks skip the reload
			// unless the flag is set again.
			getView().getPageCache().put("needRefreshList", null);
			reload();
		}
	}

}
