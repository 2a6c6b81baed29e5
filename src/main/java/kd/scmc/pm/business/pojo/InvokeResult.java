package kd.scmc.pm.business.pojo;

/**
 * The result of a micro-service call as its callers read it (serialized to JSON): success flag, message, data.
 */
public class InvokeResult {
	private boolean success;
	private String message;
	private Object data;

	public static InvokeResult success() {
		return success(null);
	}

	public static InvokeResult success(Object data) {
		InvokeResult r = new InvokeResult();
		r.success = true;
		r.data = data;
		return r;
	}

	public static InvokeResult failure(String message) {
		InvokeResult r = new InvokeResult();
		r.message = message;
		return r;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
