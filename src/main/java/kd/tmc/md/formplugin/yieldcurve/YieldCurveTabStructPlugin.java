/*
 * Keeps the yield-curve structure entry regenerated from the form's data. Before save, fintoolcal
 * and fintoolcalnotip, generateStructEntry runs, and the operation is cancelled when it returns
 * true, which signals failure. Only fintoolcal shows a success tip, and only when the structure
 * entry ends up with at least one row. The entry is also regenerated after binding data for forms
 * that are not newly added, and after every import.
 */
package kd.tmc.md.formplugin.yieldcurve;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 收益率曲线构造及计算-结构
 */
public class YieldCurveTabStructPlugin extends YieldCurveCommonPlugin  {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate source = (FormOperate) args.getSource();
        if ("save".equals(source.getOperateKey())) {
            boolean isFail = this.generateStructEntry();
            args.setCancel(isFail);
        }
        if ("fintoolcal".equals(source.getOperateKey())) {
            //金融工具计算
            boolean isFail = this.generateStructEntry();
            args.setCancel(isFail);
            // The success tip needs both a successful generation and a non-empty structure entry;
            // an empty result passes silently.
            if(!isFail){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("structentry");
                if(entryEntity.size()>0){
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("计算成功。", "YieldCurveTabStructPlugin_0", "tmc-md-formplugin")));
                }
            }

        }
        if ("fintoolcalnotip".equals(source.getOperateKey())) {
            //金融工具计算-不提示
            boolean isFail = this.generateStructEntry();
            args.setCancel(isFail);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // New documents are skipped, so a form opened in ADDNEW status starts without a generated
        // structure entry.
        if(!(OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue())){
            this.generateStructEntry();
        }

    }


    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Imported rows can change the inputs, so the structure entry is rebuilt after every
        // import.
        this.generateStructEntry();
    }
}
