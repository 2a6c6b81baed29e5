// Stand-in for the platform's kd.bos.workflow.engine.msg.info.MessageInfo: a message to users.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Plain holder of a message to users: notify type, recipient ids, entity number, title and
 * content, with no checks.
 */
public class MessageInfo {
    private String notifyType;
    private List<Long> userIds;
    private String entityNumber;
    private String title;
    private String content;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
