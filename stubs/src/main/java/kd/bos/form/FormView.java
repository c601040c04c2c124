/*
 * Stand-in for the host platform's form view. It holds the model and controls built from the
 * form's layout resource (forms/<formId>.json, when there is one), a page cache and the show
 * parameter, and records what the plug-ins ask of it: forms shown, notifications, updateView
 * calls. Its platform-side methods drive the attached plug-ins as the platform does.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class FormView {

    private final FormShowParameter formShowParameter;
    private final FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private int updateViewCount;

    /** Platform side: builds the form from its layout, attaches the plug-ins and calls registerListener. */
    public FormView(FormShowParameter formShowParameter, AbstractFormPlugin... plugins) {
        this.formShowParameter = formShowParameter;
        JSONObject layout = readLayout(formShowParameter.getFormId());
        Map<String, List<String>> entries = new HashMap<>();
        layout.getJSONObject("entries").forEach((entry, fields) ->
                entries.put(entry, ((JSONArray) fields).toJavaList(String.class)));
        this.model = new FormModel(entries);
        layout.getJSONObject("tabs").forEach((key, tabs) -> addControl(new Tab(key, ((JSONArray) tabs).getString(0))));
        this.plugins = List.of(plugins);
        this.plugins.forEach(plugin -> plugin.setView(this));
        this.plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
    }

    private static JSONObject readLayout(String formId) {
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + formId + ".json")) {
            return in == null ? JSON.parseObject("{\"entries\":{},\"tabs\":{}}")
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Platform side: the data is bound; calls afterBindData. */
    public void bindData() {
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /** Platform side: the user runs an operation; gives false when a plug-in cancelled it. */
    public boolean invokeOperation(String operateKey) {
        BillList billList = getControl("billlistap");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey),
                billList == null ? new ListSelectedRowCollection() : billList.getSelectedRows());
        plugins.forEach(plugin -> plugin.beforeDoOperation(args));
        return !args.isCancel();
    }

    /** Platform side: the user changes a field's value. */
    public void changeValue(String name, Object value) {
        model.setValue(name, value);
        plugins.forEach(plugin -> plugin.propertyChanged(new PropertyChangedArgs(name)));
    }

    /** Platform side: a form this view showed closes, handing its data to its close callback. */
    public void closeChildForm(FormShowParameter child, Object returnData) {
        CloseCallBack callBack = child.getCloseCallBack();
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public FormModel getModel() {
        return model;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void updateView() {
        updateViewCount++;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public int getUpdateViewCount() {
        return updateViewCount;
    }
}
