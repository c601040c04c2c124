/*
 * Replaces the market-data list's delete operation with a checked delete of the matching "_f7"
 * entity records. If any selected row is not in SAVE status, an error is shown and nothing is
 * deleted. Otherwise the selected ids are deduplicated and deleted from entity + "_f7", or from
 * md_yieldcurve_f7 when the list shows md_yieldline. The list's own delete is then always
 * cancelled and the view refreshed.
 */
package kd.tmc.md.formplugin.marketdata;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class MarketDataList extends AbstractTmcListPlugin{

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if("delete".equals(operate)){
            ListSelectedRowCollection rows =  args.getListSelectedData();
            for(ListSelectedRow row : rows){
                // A single row outside SAVE status blocks the whole batch, because the loop
                // returns on the first such row.
                if(!TcBillStatusEnum.SAVE.getValue().equals(row.getBillStatus())){
                    getView().showErrorNotification(ResManager.loadKDString("数据已经启用，不能删除。", "MarketDataList_0", "tmc-md-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            BillList billList = this.getControl("billlistap");
            String entity = billList.getEntityId();
            List<Long> ids = getSelectedIdList();
            if(!EmptyUtil.isEmpty(ids)){
                // Several selected rows can carry the same bill id, so duplicates are removed
                // before the ids go to the delete call.
                ids = ids.stream().distinct().collect(Collectors.toList());
                // md_yieldline is the only entity whose companion name is not formed by appending
                // "_f7".
                if(entity.equals("md_yieldline")){
                    TmcOperateServiceHelper.execOperate("delete", "md_yieldcurve_f7", ids.toArray(), OperateOption.create());
                }else{
                    TmcOperateServiceHelper.execOperate("delete", entity + "_f7", ids.toArray(), OperateOption.create());
                }
            }
            // The original delete is cancelled on every path, including when no ids were selected,
            // so only the execOperate call above removes data.
            args.setCancel(true);
            this.getView().updateView();
        }
    }
}
