/*
 * Reuses all of WebViewActivity's page loading and only swaps in the reservation layout.
 */
package com.evsavel.guides;

/**
 * Shows the booking page of the "url" extra.
 */
public class ReservationWebViewActivity extends WebViewActivity{

	@Override
	protected int getLayout(){
		return R.layout.reservation_web_view;
	}
}
