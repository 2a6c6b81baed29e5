package kd.scmc.pm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Attachments of bills: each is a stored bos_attachment record linked to the bill (form id and pk) and to the
 * attachment panel that shows it, and known by its file uid.
 */
public class AttachmentHelper {
	private static final String ATTACHMENT = "bos_attachment";

	/**
	 * Binds a file to the panel of a bill. Fails when the bill does not exist or already has a file of that uid.
	 */
	public static void bindAttachmentFile(String formId, String panelKey, Long billPk, String uid, String name,
			Integer size, String url) {
		if (!QueryServiceHelper.exists(formId, billPk)) {
			throw new IllegalArgumentException("no bill " + formId + " " + billPk);
		}
		if (QueryServiceHelper.exists(ATTACHMENT, billFilter(formId, billPk).and(new QFilter("uid", "=", uid)).toArray())) {
			throw new IllegalArgumentException("the bill already has the attachment " + uid);
		}
		DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
		file.set("billtype", formId);
		file.set("interid", billPk);
		file.set("attachmentpanel", panelKey);
		file.set("uid", uid);
		file.set("name", name);
		file.set("size", size);
		file.set("url", url);
		SaveServiceHelper.save(new DynamicObject[] {file});
	}

	/** Deletes the files of a bill whose uid is in the list, on any panel. */
	public static void deleteAttachmentFile(String formId, Long billPk, List<Object> uids) {
		DeleteServiceHelper.delete(ATTACHMENT, billFilter(formId, billPk).and(new QFilter("uid", "in", uids)).toArray());
	}

	private static QFilter billFilter(String formId, Long billPk) {
		return new QFilter("billtype", "=", formId).and(new QFilter("interid", "=", billPk));
	}
}
