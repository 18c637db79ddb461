/*
 * Holds one keyword choice with an optional payment icon and a paid flag. set copies values in
 * place, and clear resets them; a null keyword marks the end of a keyword table.
 */
package com.valvobex.state;

public class DialogStateKeywordOption {

	private String keyword;
	private int paymentIcon;
	private boolean paymentRequired;

	/**
	 * Copies the values rather than the reference, so the source entry can be overwritten
	 * afterwards without affecting this one.
	 */
	public void set(DialogStateKeywordOption other) {
		this.keyword = other.keyword;
		this.paymentIcon = other.paymentIcon;
		this.paymentRequired = other.paymentRequired;
	}

	/**
	 * If 0 no icon is required.
	 */
	public int getPaymentIcon() {
		return paymentIcon;
	}

	public void setPaymentIcon(int paymentIcon) {
		this.paymentIcon = paymentIcon;
	}

	public boolean isPaymentRequired() {
		return paymentRequired;
	}

	public void setPaymentRequired(boolean paymentRequired) {
		this.paymentRequired = paymentRequired;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void clear() {
		this.keyword = null;
		this.paymentIcon = 0;
		this.paymentRequired = false;
	}
}
