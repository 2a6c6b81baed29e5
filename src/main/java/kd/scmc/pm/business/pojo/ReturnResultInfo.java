package kd.scmc.pm.business.pojo;

import java.util.List;

/**
 * Result of a generation or an operation run by a helper: whether it succeeded, the pks of the bills it succeeded
 * on, and the message of what failed.
 */
public class ReturnResultInfo {
	private boolean success;
	private String message;
	private List<Object> successList;

	public ReturnResultInfo(boolean success, String message, List<Object> successList) {
		this.success = success;
		this.message = message;
		this.successList = successList;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public List<Object> getSuccessList() {
		return successList;
	}
}
