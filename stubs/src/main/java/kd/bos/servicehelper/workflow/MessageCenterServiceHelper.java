// Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: a sent message is stored
// as a row of entity msg_message (notifytype, userids as "1,2", entitynumber, title, content), which a run reads
// back with QueryServiceHelper.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo info) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("msg_message");
        msg.set("notifytype", info.getNotifyType());
        msg.set("userids", info.getUserIds() == null ? null : info.getUserIds().toString().replaceAll("[\\[\\] ]", ""));
        msg.set("entitynumber", info.getEntityNumber());
        msg.set("title", info.getTitle());
        msg.set("content", info.getContent());
        SaveServiceHelper.save(new DynamicObject[] {msg});
        return (Long) msg.getPkValue();
    }
}
