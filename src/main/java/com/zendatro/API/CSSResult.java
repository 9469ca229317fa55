package com.zendatro.API;

/**
 * The answer to one server call: the HTTP status (-1 when the server could not be reached) and
 * the body in the form the call needs.
 */
public class CSSResult<S, R> {

	private final S status;
	private final R resp;

	public CSSResult(S status, R resp) {
		this.status = status;
		this.resp = resp;
	}

	public S getStatus() {
		return status;
	}

	public R getResp() {
		return resp;
	}
}
