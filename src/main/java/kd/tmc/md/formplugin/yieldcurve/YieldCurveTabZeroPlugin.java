/*
 * Fills the zero-rate tab of the yield-curve form from the discount factors in the structure
 * entry. Both paths first collect the structure rows flagged isforcurve_struct into a list of
 * dates and a date-to-discount-factor map, and they need at least two such dates. They also pass
 * the first fintoolentry row flagged isforcurve_fin to YieldCurveHelper. buildZeroEntry replaces
 * the whole zeroentry grid with rows generated from the selected date axis. The insertdate
 * operation instead opens a modal date picker, and its close callback computes the discount factor
 * and zero rate for just that one date and inserts it in date order.
 */
package kd.tmc.md.formplugin.yieldcurve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收益率曲线构造及计算-零息收益率
 */
public class YieldCurveTabZeroPlugin extends YieldCurveCommonPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on tabap is what makes tabSelected run when the user switches tabs; without
        // a tabap control no tab event reaches this plugin.
        Tab tabap = this.getView().getControl("tabap");
        if(tabap != null){
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Tab tabap = this.getView().getControl("tabap");
        if(tabap != null) {
            // If the form is already showing the zero-rate tab when data is bound, the same logic
            // as selecting it is run so the grid is filled on open.
            if("tabzerorate".equals(tabap.getCurrentTab())) {
                TabSelectEvent evt = new TabSelectEvent(this, "tabzerorate");
                tabSelected(evt);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            // Only changes to the date axis, work calendar or adjust method rebuild the grid here;
            // other fields such as basis or frequency do not trigger it.
            case "dateaxis":
            case "workcalendar":
            case "adjustmethod":
                buildZeroEntry();
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if(StringUtils.equals("insertdate",formOperate.getOperateKey())){
            CloseCallBack closeCallBack = new CloseCallBack(this, "insertdate");
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("md_yieldcurve_date");
            param.setCloseCallBack(closeCallBack);
            // The reference date is passed as JSON to md_yieldcurve_date, and the chosen date
            // comes back in closedCallBack under the action id "insertdate".
            param.setCustomParam("referdate", SerializationUtils.toJsonString(getModel().getValue("referdate")));
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if("insertdate".equals(event.getActionId())){
            Date dateInserted = (Date) event.getReturnData();
            // An empty return, meaning no date was chosen, leaves the grid unchanged.
            if(EmptyUtil.isEmpty(dateInserted)){
                return;
            }
            DynamicObjectCollection zeroEntry = this.getModel().getEntryEntity("zeroentry");
            Date referdate = (Date) this.getModel().getValue("referdate");
            String basis = (String) this.getModel().getValue("basis");
            String freq = (String) this.getModel().getValue("frequency");
            String interptype = (String) this.getModel().getValue("interptype");
            String bondDealType = (String) this.getModel().getValue("bonddealtype");
            String adjustmethod = (String) this.getModel().getValue("adjustmethod");
            DynamicObjectCollection workcalendar = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
            DynamicObject[] wc;
            // The calendar is passed to the helper both as the collection and as an array; the
            // array is null when no calendar is set.
            if(EmptyUtil.isEmpty(workcalendar)){
                wc = null;
            }else{
                wc = workcalendar.toArray(new DynamicObject[workcalendar.size()]);
            }
            BasisEnum basisEnum = null;
            if(EmptyUtil.isNoEmpty(basis)){
                // valueOf needs the stored string to be exactly an enum constant name; any other
                // non-empty value throws IllegalArgumentException.
                basisEnum = BasisEnum.valueOf(basis);
            }
            PayFrequeEnum payFrequeEnum = null;
            if(EmptyUtil.isNoEmpty(freq)){
                payFrequeEnum = PayFrequeEnum.valueOf(freq);
            }
            AdjustMethodEnum adjustMethodEnum = null;
            if(EmptyUtil.isNoEmpty(adjustmethod)){
                adjustMethodEnum = AdjustMethodEnum.valueOf(adjustmethod);
            }
            /**封装参数*/
            DynamicObjectCollection entry_struct = this.getModel().getEntryEntity("structentry");
            List<Date> dateList = new ArrayList<>(entry_struct.size());
            Map<Date,BigDecimal> dfMap = new HashMap<>(entry_struct.size());
            // Dates keep structure-row order. If two flagged rows share a date, the map keeps the
            // later discount factor while the list holds the date twice.
            for(int i = 0; i<entry_struct.size(); i++){
                if(entry_struct.get(i).getBoolean("isforcurve_struct")){
                    Date date_i = entry_struct.get(i).getDate("date_struct");
                    BigDecimal df_i = entry_struct.get(i).getBigDecimal("implieddf_struct");
                    dateList.add(date_i);
                    dfMap.put(date_i,df_i);
                }
            }
            // With fewer than two flagged dates nothing is inserted and no message is shown,
            // unlike buildZeroEntry.
            if(!EmptyUtil.isEmpty(dateList) && dateList.size() > 1){
                // The scan assumes zeroentry is in ascending date order. For example, with rows at
                // days 10, 40 and 90, inserting day 25 stops at i=1 and inserts before day 40;
                // inserting day 120 reaches the last row and appends at index 3; inserting day 40
                // returns without change.
                int index = 0;
                if(!EmptyUtil.isEmpty(zeroEntry)){
                    for(int i = 0;i<zeroEntry.size();i++){
                        Date rowDate = zeroEntry.get(i).getDate("date_zero");
                        if(dateInserted.compareTo(rowDate) == 0){//判断插入日期是否与已有日期相等
                            return;
                        }
                        //当前行日期晚于插入日期则在此行前插入
                        if(dateInserted.before(rowDate)){
                            index = this.getModel().insertEntryRow("zeroentry",i);
                            break;
                        }
                        if(i==zeroEntry.size()-1){
                            index = this.getModel().createNewEntryRow("zeroentry");
                            break;
                        }
                    }
                }else{
                    index = this.getModel().createNewEntryRow("zeroentry");
                }
                /**
                 * 构造折现因子
                 * 取第一条参与构造曲线的金融工具行
                 * */
                DynamicObjectCollection entry_fin = this.getModel().getEntryEntity("fintoolentry");
                // firstRow stays null when no financial-tool row is flagged, and it is passed to
                // the helper as null.
                DynamicObject firstRow = null;
                for(int i = 0; i < entry_fin.size(); i++){
                    if(entry_fin.get(i).getBoolean("isforcurve_fin")){
                        firstRow = entry_fin.get(i);
                        break;
                    }
                }
                this.getModel().setValue("date_zero",dateInserted,index);
                // The first and last collected dates, in structure-row order, are passed as the
                // range bounds for the helper's discount-factor calculation at the inserted date.
                BigDecimal df = YieldCurveHelper.zero_getDfByDate(dateList.get(0), dateList.get(dateList.size()-1), referdate, dateInserted, interptype, bondDealType, workcalendar, wc,firstRow, dateList, dfMap,basisEnum);
                this.getModel().setValue("disfactor_zero",df,index);
                // The zero rate is derived from the discount factor just computed, so the two
                // cells in the new row always agree.
                BigDecimal zeroRate = YieldCurveHelper.struct_calZeroRate(referdate, payFrequeEnum, basisEnum, wc, dateInserted, df);//各期限零息收益率
                this.getModel().setValue("zerorate_zero",zeroRate,index);
            }
        }

    }

    /**
     * 页签选择事件
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // generateStructEntry returns true on failure, so the zero grid is rebuilt only after the
        // structure entry has been regenerated successfully.
        if(tabSelectEvent.getTabKey().equals("tabzerorate")) {
            boolean isFail = this.generateStructEntry();
            if(!isFail){
                buildZeroEntry();
            }
        }
    }

    /**
     * 构建零息收益率分录
     */
    protected void buildZeroEntry(){

        // The dirty flag is saved before the rows are rewritten and restored after a successful
        // rebuild, so refreshing the grid alone does not mark the form as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        DynamicObject dateaxis = (DynamicObject) this.getModel().getValue("dateaxis");
        Date referdate = (Date) this.getModel().getValue("referdate");
        String basis = (String) this.getModel().getValue("basis");
        String freq = (String) this.getModel().getValue("frequency");
        String interptype = (String) this.getModel().getValue("interptype");
        String bondDealType = (String) this.getModel().getValue("bonddealtype");
        String adjustmethod = (String) this.getModel().getValue("adjustmethod");
        //同步零息收益率所需参数:基准、频率、插值方法
        this.getModel().setValue("basis_a",basis);
        this.getModel().setValue("frequency_a",freq);
        this.getModel().setValue("interptype_a",interptype);

        // Without a date axis the existing zero rows are left in place.
        if(EmptyUtil.isEmpty(dateaxis)){
            return;
        }

        DynamicObjectCollection workcalendar = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        DynamicObject[] wc;
        if(EmptyUtil.isEmpty(workcalendar)){
            wc = null;
        }else{
            wc = workcalendar.toArray(new DynamicObject[workcalendar.size()]);
        }
        BasisEnum basisEnum = null;
        if(EmptyUtil.isNoEmpty(basis)){
            basisEnum = BasisEnum.valueOf(basis);
        }
        PayFrequeEnum payFrequeEnum = null;
        if(EmptyUtil.isNoEmpty(freq)){
            payFrequeEnum = PayFrequeEnum.valueOf(freq);
        }
        AdjustMethodEnum adjustMethodEnum = null;
        if(EmptyUtil.isNoEmpty(adjustmethod)){
            adjustMethodEnum = AdjustMethodEnum.valueOf(adjustmethod);
        }
        //封装参数
        DynamicObjectCollection entry_struct = this.getModel().getEntryEntity("structentry");
        List<Date> dateList = new ArrayList<>(entry_struct.size());
        Map<Date,BigDecimal> dfMap = new HashMap<>(entry_struct.size());
        for(int i = 0; i < entry_struct.size(); i++){
            if(entry_struct.get(i).getBoolean("isforcurve_struct")){
                Date date_i = entry_struct.get(i).getDate("date_struct");
                BigDecimal df_i = entry_struct.get(i).getBigDecimal("implieddf_struct");
                dateList.add(date_i);
                dfMap.put(date_i,df_i);
            }
        }
        // The grid is cleared before the count check, so with fewer than two dates it ends up
        // empty and the tip below is shown.
        this.getModel().deleteEntryData("zeroentry");
        if(!EmptyUtil.isEmpty(dateList) && dateList.size() > 1){
            /**取第一条参与构造曲线的金融工具行*/
            DynamicObjectCollection entry_fin = this.getModel().getEntryEntity("fintoolentry");
            DynamicObject firstRow = null;
            for(int i = 0; i < entry_fin.size(); i++){
                if(entry_fin.get(i).getBoolean("isforcurve_fin")){
                    firstRow = entry_fin.get(i);
                    break;
                }
            }
            // The helper returns one map per generated date, each holding the keys date_zero,
            // disfactor_zero and zerorate_zero, which are copied into new rows in list order.
            List<Map<String,Object>> zeroList = YieldCurveHelper.zero_getZeroEntry(dateaxis.getLong("id"), interptype,bondDealType,
                    referdate, payFrequeEnum, basisEnum,
                    workcalendar, adjustMethodEnum, wc, firstRow, dateList, dfMap);
            this.getModel().deleteEntryData("zeroentry");
            for(int i = 0; i<zeroList.size(); i++) {
                int rowIndex = this.getModel().createNewEntryRow("zeroentry");
                this.getModel().setValue("date_zero", zeroList.get(i).get("date_zero"), rowIndex);
                this.getModel().setValue("disfactor_zero", zeroList.get(i).get("disfactor_zero"), rowIndex);
                this.getModel().setValue("zerorate_zero", zeroList.get(i).get("zerorate_zero"), rowIndex);
            }
            this.getModel().setDataChanged(dataChanged);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("收益率曲线构造及计算至少需要两个折现因子，请添加金融工具。", "YieldCurveTabZeroPlugin_0", "tmc-md-formplugin"));
        }
    }
}
