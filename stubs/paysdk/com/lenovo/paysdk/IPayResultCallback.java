/*
 * Stand-in for the Lenovo pay SDK (a billing service that no registry serves): the result
 * callback and its result, with only the members that the app calls.
 */
package com.lenovo.paysdk;

public interface IPayResultCallback {
	void onPayResult(ResultBean result);

	class ResultBean {
		private final boolean success;
		private final int detailCode;

		ResultBean(boolean success, int detailCode) {
			this.success = success;
			this.detailCode = detailCode;
		}

		public boolean isSuccess() {
			return success;
		}

		public int getDetailCode() {
			return detailCode;
		}
	}
}
