/*
 * Holds card layout ids together with a card's type, current and previous status, and current and
 * previous event, all as public fields.
 */
package com.elvarix.model.interface_model;

import com.elvarix.R;
import com.elvarix.model.HomeEvent;

public class CardEvent {
	/**
	 * Three rows of four layout ids; within each row the layouts follow the suffix order wait,
	 * outtime, going, finish.
	 */
	public static final int[][] CARDS = {
			{ R.layout.item_card_fuyao_wait, R.layout.item_card_fuyao_outtime,
					R.layout.item_card_fuyao_going,
					R.layout.item_card_fuyao_finish },
			{ R.layout.item_card_xuetang_wait,
					R.layout.item_card_xuetang_outtime,
					R.layout.item_card_xuetang_going,
					R.layout.item_card_xuetang_finish },
			{ R.layout.item_card_xueya_wait, R.layout.item_card_xueya_outtime,
					R.layout.item_card_xueya_going,
					R.layout.item_card_xueya_finish } };
	public int type;
	public int status;
	public int preStatus;
	public HomeEvent event;
	public HomeEvent preEvent;
}
