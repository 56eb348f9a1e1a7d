/*
 * Tracks the logged-in user's balance, which is held as a string in Global's user info.
 * reduceStorageBalance deducts a fixed 0.3 per call and updateStorageBalance replaces the balance
 * outright; each persists the user info as JSON through the shared CacheManager after changing it.
 * When a deduction leaves less than 10, a warning is built and passed to balanceHint, which shows
 * it only if its tier differs from the tier recorded under CACHE_ID, so each tier warns once until
 * deleteCache clears that record. showData delivers a warning as a received text message in a
 * fixed local conversation. Instance methods use cmanager, so getInstance must run before any of
 * them.
 */
package com.android.hbs.beibouchat.utils;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.Application;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.yolanda.cache.CacheManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 余额工具类
 *
 */
public class BalanceUtil {

	static BalanceUtil balanceUtils = null;
	static CacheManager cmanager;
	static String CACHE_ID = "insufficientTipCache";
	
	public static BalanceUtil getInstance(){
		if(balanceUtils == null){
			balanceUtils = new BalanceUtil(); 
		}
		if(cmanager == null){
			cmanager = new CacheManager();
		}
		return balanceUtils;
	}
	
	/**
	 * 余额扣减0.3，不足时提示，并保存用户信息
	 */
	public void reduceStorageBalance(){
		int tier = 0;
		
		// The subtraction is done in BigDecimal so it is exact, for example "12.5" minus 0.3 gives
		// 12.2. A balance string that is not numeric throws NumberFormatException here.
		BigDecimal bd = new BigDecimal(Global.getInstance().getUserInfo().getBalance());
		BigDecimal b = new BigDecimal("0.3");
		double balancef = bd.subtract(b).doubleValue();
		
		// The result is stored back through String.valueOf(double), so 12.2 becomes "12.2".
		Global.getInstance().getUserInfo().setBalance(String.valueOf(balancef));
		String hintBalance = "您的余额少于";
		
		
		// Only a result below 10 warns. For example, 4.7 gives tier 5 and "少于5", and 7.0 gives
		// tier 10 and "少于10".
		if(balancef < 10){
			if(balancef < 5){
				tier = 5;
				hintBalance += "5";
			}else if(balancef < 0.3){
				tier = 0;
				hintBalance += "0.3";
			}else if(balancef >= 5){
				tier = 10;
				hintBalance += "10";
			}
			hintBalance += "元啦~~有空就要赶紧充值喔~~您不方便的话可以叫好友代充~如果您有充值卡，请发送“充值+18位卡号”给俺就行了，例如：充值123456789098765432";
			balanceHint(hintBalance,tier);
		}
		
		// The user info is persisted on every deduction, whether or not a warning was shown.
		cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null, JSON.toJSON(Global.getInstance().getUserInfo()).toString());
		
	}
	
	public boolean isInsufficient(){
		String balanceStr = Global.getInstance().getUserInfo().getBalance();
		// The stored balance is parsed as a float and compared against one deduction amount. A
		// non-numeric balance throws NumberFormatException.
		float balancef = Float.parseFloat(balanceStr);
		return balancef <= 0.3;
	}
	
	public boolean isXinXinInsufficient(){
		String balanceStr = Global.getInstance().getUserInfo().getBalance();
		// This uses the same float parse as isInsufficient, with -2.7 as the threshold.
		float balancef = Float.parseFloat(balanceStr);
		return balancef <= -2.7;
	}
	
	public void updateStorageBalance(String balance,String time){
		// A null or empty balance changes nothing, and nothing is persisted.
		if(balance ==null || balance.equals("")){
		}else{
			Global.getInstance().getUserInfo().setBalance(balance);
			Global.getInstance().getUserInfo().setTime(time);
			cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null, JSON.toJSON(Global.getInstance().getUserInfo()).toString());
		}
		
	}
	
	
	public void deleteCache(){
		// Clearing the recorded tier lets the next warning show even if its tier is unchanged.
		cmanager.delete(CACHE_ID, null);
	}
	
	/**
	 * 钱不足提示
	 * @param hintBalance
	 * @param tier
	 */
	public void balanceHint(String hintBalance,int tier){
		// A null value means no warning has been shown since the record was last deleted.
		String shownTierStr = cmanager.get(CACHE_ID, null);
		
		if(shownTierStr == null){
			showData(hintBalance);
			cmanager.creata(CACHE_ID, null, String.valueOf(tier));
		}else {
			int shownTier = Integer.parseInt(shownTierStr);
			// A repeat of the same tier is suppressed. For example, balances of 4.7 and then 4.4
			// both give tier 5, so only the first warns; a later drop from tier 10 to tier 5 warns
			// again.
			if(tier != shownTier){
				showData(hintBalance);
				cmanager.creata(CACHE_ID, null, String.valueOf(tier));
			}
		}
	}
	
	public void showData(String text){
		String chatId = "1#" + "bdxx";
		// The message gets a fresh id from GenerateMessageIDUtil and is created as received, so it
		// appears as incoming.
		IMMessage message = IMMessage.createReceiveMessage(IMMessage.Type.TXT, GenerateMessageIDUtil.codeGenerate());
		message.setIsBeidou(false);
		message.setChatType(IMMessage.ChatType.Chat);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(chatId);	
		message.setMsgTime(DateUtils.getDateLong());
		message.setUserName(Global.getInstance().getUserInfo().getId());
		IMConversation sConversation = ConversationManager.getInstance().getConversation(chatId);
		sConversation.addMessage(message);
		// The unread count is raised before the notifier fires for the message.
		ConversationManager.getInstance().addUnreadMsgCount(chatId, 1);
		Application.getInstance().getHbsNotifier().onNewMsg(message);
	}
	
	public static String convertDouble(String balance){
		String balanceFormatString = null;
		// A null or empty input returns null without parsing.
		if(balance == null || balance.equals("")){
		}else{
			double balanceDou = Double.parseDouble(balance);
			// The output always has two decimals, for example "12.2" becomes "12.20".
			DecimalFormat df = new DecimalFormat("0.00");
			balanceFormatString = df.format(balanceDou);
		}
		
		return balanceFormatString;
	}


}
