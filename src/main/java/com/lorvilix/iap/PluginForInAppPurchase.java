/*
 * Bridges calls from Unity scripts to an in-app billing helper. launchActivity stores the key, a
 * command, the SKU data and the Unity receiver name in a lazily created singleton, then builds and
 * starts a new IabHelper. When setup finishes, the stored command selects a purchase, a SKU detail
 * query or an owned-items query. Purchase, query and consume listeners turn each outcome into a
 * JSON string or a result flag and send it to the named Unity object. The helper, command and data
 * all live in the singleton's fields, so each launch overwrites the previous launch's state.
 */
package com.lorvilix.iap;

import android.app.Activity;
import android.content.Intent;

import com.lorvilix.util.IabHelper;
import com.lorvilix.util.IabResult;
import com.lorvilix.util.Inventory;
import com.lorvilix.util.Purchase;
import com.lorvilix.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginForInAppPurchase {
	
	/**
	 * Replaced on every setup and cleared by unbindService; null before the first launch.
	 */
	private IabHelper mHelper;

	public static final String EXTRA_STRING_PARAM1 = "basekey";
	public static final String EXTRA_STRING_PARAM2 = "whatToCall";
	public static final String EXTRA_STRING_PARAM3 = "SKU";
	public static final String EXTRA_STRING_PARAM4 = "nameOfManagerClass";
	static  String EXTRA_INT_PARAM3 = "101";
	
	String Mybase64EncodedPublicKey;
	String data;
	String debugTAG = "lorvilix";
	
	int requestCode = 100;
	/**
	 * Unity object that receives every UnitySendMessage call in this class and its listeners.
	 */
	String nameOfManagerClassInUnity;
	/**
	 * Command from Unity: "PURCHASE", "QUERYITEM" or "QUERYMYITEM"; any other value only sets up
	 * the helper.
	 */
	String MethodName;
	private static PluginForInAppPurchase _instance;
	/**
	 * Filled by queryItems and read back by mQueryFinishedListener when the query completes.
	 */
	List<String> ArrayOfStringToQuery;
	
	/**
	 * Every static entry point and listener goes through this, so they all share one set of
	 * fields.
	 */
	public static PluginForInAppPurchase instance()
	{
		if (_instance == null)
		{
			_instance = new PluginForInAppPurchase();
		}
		return _instance;
	}
	
	public IabHelper getHelper()
	{	
		return mHelper;
	}
	public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener()
	{
		return mPurchaseFinishedListener;
	}
	public static void launchActivity(
    	      Activity root,
    	      String base64PublicKey,
    	      String whatToCall,
    	      String SKU,
    	      String managerClassName
    	      ) {
		
    	   	_instance = instance();
    	   	_instance.goActivity(base64PublicKey, whatToCall, SKU, managerClassName);
    	   }
	public void goActivity(String base64PublicKey, String whatToCall, String SKU, String managerClassName)
	{
	      setBase64PublicKey(base64PublicKey);
	      setWhatToDo(whatToCall);
	      setData(SKU);
	      setManagerClassNameInUnity(managerClassName);
	      // Setup must follow the setters, because the setup callback reads MethodName, data and
	      // the receiver name when it fires.
	      startIABHelperSetupOnAndroid(Mybase64EncodedPublicKey, UnityPlayer.currentActivity);
	}
	public void setBase64PublicKey(String theKey)
	{
		Mybase64EncodedPublicKey = theKey;
	}
	public void setWhatToDo(String whatToCall)
	{
		MethodName = whatToCall;
	}
	public  void setManagerClassNameInUnity(String managerClassName){
		nameOfManagerClassInUnity = managerClassName;
	}
	public  void setData(String SKU)
	{
		data = SKU;
	}

	public void startIABHelperSetupOnAndroid(String base64EncodedPublicKey, Activity activity) 
	{	
		// Each launch builds a fresh helper bound to the current Unity activity and the given key.
		instance().mHelper = new IabHelper(activity, base64EncodedPublicKey);
	   	instance().mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	    public void onIabSetupFinished(IabResult result) {
	      if (!result.isSuccess()) {
	      	UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPHelperSetupFailed", String.valueOf(result.isSuccess()));
	      }
	      // The command's follow-up action is started before the setup result is sent to Unity
	      // below.
	      if (MethodName.equals("PURCHASE"))
	      {
	    	  purchaseItem(data);
	      }
	      else if (MethodName.equals("QUERYITEM"))
		    {
	    	  // For this command, data holds a comma-separated SKU list rather than a single SKU.
	    	  instance().queryItems(data);
		    }
	      else if (MethodName.equals("QUERYMYITEM"))
	      {
	    	  // Queries owned purchases without SKU details; results arrive in
	    	  // mGotInventoryListener.
	    	  mHelper.queryInventoryAsync(mGotInventoryListener);	
	      }
	      	
	      UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPHelperSetupSucceeded", String.valueOf(result.isSuccess()));
	    }
	   	});
	}

	/**
	 * Failure sends "IAPQueryMyInventoryFailed" carrying isFailure(), so the text is "true".
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result,
	            Inventory inventory) {
	        if (result.isFailure()) {
	          UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPQueryMyInventoryFailed", ""+ result.isFailure());
	        }
	        
	        else
	        {
	        	// Only in-app items are reported, one message each; when nothing is owned, no
	        	// success message is sent at all.
	        	List<String> inappList = inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
	        	for (String inappSku : inappList)
	            {
	             Purchase purchase = inventory.getPurchase(inappSku);
	             sendAlreadyPurchasedInformation(purchase, result);
	            }
	        }
	    }
	};
	
	 /**
	  * Sends one "IAPQueryInventorySucceeded" message per requested SKU.
	  */
	 IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	        {
	                if (result.isFailure()) {
	                  UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPQueryInventoryFailed", "" + result.isSuccess());
	                }
	                else if (inventory != null)
	                {
	                	for (String inappSku : ArrayOfStringToQuery)
	                   {
	                		SkuDetails Details = inventory.getSkuDetails(inappSku);
	                		sendMyItemInformation(Details, result);
	                   } 
	                }
	        }
	    };
	    
	    /**
	     * Invoked by the helper after ActivityForInAppPurchase forwards its activity result.
	     */
	    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        if (result.isFailure()) 
	        {
	          UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPPurchaseFailed", "" + result.isSuccess());
	        }
	        else {
	          // Managed in-app items are consumed right after purchase
	          if (purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP))
	          {
		        // The success message below is sent without waiting for this;
		        // mConsumeFinishedListener reports consumption separately.
		        instance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		          }
	          // Same field set as sendConsumeResult and sendAlreadyPurchasedInformation.
	          JSONObject jsonObj = new JSONObject();
	          try {
         	     jsonObj.put("Result", result.getResponse());
         	  if (purchase != null)
         	  {
         		jsonObj.put("ItemType", purchase.getItemType());
         		jsonObj.put("OrderId", purchase.getOrderId());
         		jsonObj.put("Sku", purchase.getSku());
         		jsonObj.put("PackageName", purchase.getPackageName());
         		jsonObj.put("PurchaseData", purchase.getOriginalJson());
         		jsonObj.put("PurchaseTime", purchase.getPurchaseTime());
         		jsonObj.put("PurchaseState", purchase.getPurchaseState());
         		jsonObj.put("DeveloperPayLoad", purchase.getDeveloperPayload());
         		jsonObj.put("Signature", purchase.getSignature());
         		jsonObj.put("Token", purchase.getToken());
         	  }
         	  } catch (JSONException e) {
         	   // A JSON error is only logged; the message is still sent with the fields added so
         	   // far.
         	   e.printStackTrace();
         	  }
	          UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPPurchaseSucceeded", jsonObj.toString());
        }
	    }
	};
	
	/**
	 * Success reports the consumed purchase as JSON; failure sends "IAPConsumeFailed" with
	 * "false".
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
          	  sendConsumeResult(purchase, result);
            }
            else
            {
            	UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPConsumeFailed", ""+result.isSuccess());
            }
        }
    };
	
	public void queryItems(String stringsOfItemIds)
	{
		// Splits on commas and trims the spaces around them, e.g. "gold, gems ,ammo" becomes
		// [gold, gems, ammo]; trailing empty entries are dropped.
		ArrayOfStringToQuery = Arrays.asList(stringsOfItemIds.split("\\s*,\\s*"));
        if (ArrayOfStringToQuery.size() >= 1) {
        	// The true argument requests details for these SKUs, which the listener reads with
        	// getSkuDetails.
        	instance().mHelper.queryInventoryAsync(true, ArrayOfStringToQuery, mQueryFinishedListener);
        }
     }

	
	/**
	 * Returns early when no helper has been set up; otherwise the purchase runs in
	 * ActivityForInAppPurchase, launched from the current Unity activity.
	 */
	public void purchaseItem(String SKU){
		if (instance().getHelper() == null)
			return;
		Intent intent = new Intent(UnityPlayer.currentActivity, ActivityForInAppPurchase.class);
    	intent.putExtra(EXTRA_STRING_PARAM1, Mybase64EncodedPublicKey);
    	// The stored data field is sent as the SKU, under the keys the activity reads.
    	intent.putExtra(EXTRA_STRING_PARAM3, data);
    	intent.putExtra(EXTRA_STRING_PARAM4, nameOfManagerClassInUnity);
    	UnityPlayer.currentActivity.startActivity(intent);
	}
	/**
	 * A SKU with no details in the inventory yields JSON containing only Result -1.
	 */
	protected void sendMyItemInformation(SkuDetails SkuDetail, IabResult result) {
	 JSONObject jsonObj = new JSONObject();
	 try {
		 if (SkuDetail != null)
		 {
	     jsonObj.put("Result", result.getResponse());
	     jsonObj.put("Price", SkuDetail.getPrice());
	     jsonObj.put("Sku", SkuDetail.getSku());
	     jsonObj.put("Title",SkuDetail.getTitle());
	     jsonObj.put("Description",SkuDetail.getDescription());
	     jsonObj.put("Type",SkuDetail.getType());
	     jsonObj.put("Price_Currency_Code",SkuDetail.getPriceCurrencyCode());
	     // Micro-units: a price of 1.99 becomes 1990000.
	     jsonObj.put("Price_Amount_Micros",SkuDetail.getPriceAmountMicros());
		 }
		 else
		 {
			 jsonObj.put("Result", -1);
		 }
	  } catch (JSONException e) {
	   e.printStackTrace();
	  }
	  UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPQueryInventorySucceeded", jsonObj.toString());
	 }
	 
   protected void sendConsumeResult(Purchase purchase, IabResult result) {
   	 JSONObject jsonObj = new JSONObject();
   	 try {
   	    jsonObj.put("Result", result.getResponse());
   	    if (purchase != null)
   	    {
   		    jsonObj.put("ItemType", purchase.getItemType());
   		    jsonObj.put("OrderId", purchase.getOrderId());
   		    jsonObj.put("Sku", purchase.getSku());
   		    jsonObj.put("PackageName", purchase.getPackageName());
   		    jsonObj.put("PurchaseData", purchase.getOriginalJson());
   		    jsonObj.put("PurchaseTime", purchase.getPurchaseTime());
   		    jsonObj.put("PurchaseState", purchase.getPurchaseState());
   		    jsonObj.put("DeveloperPayLoad", purchase.getDeveloperPayload());
   		    jsonObj.put("Signature", purchase.getSignature());
   		    jsonObj.put("Token", purchase.getToken());
   	    }
   	  } catch (JSONException e) {
   	   e.printStackTrace();
   	  }
   	  UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPConsumeSucceeded", jsonObj.toString());
   	 }

   /**
    * Later purchaseItem calls return early until a new launch sets up a helper; a second call does
    * nothing.
    */
   public void unbindService()
   {
       if (mHelper != null) {
           mHelper.dispose();
           mHelper = null;
       }
   }
 
   /**
    * A null purchase sends Result -1 alone; otherwise the full purchase fields are sent.
    */
   protected void sendAlreadyPurchasedInformation(Purchase purchase, IabResult result) {
   	 JSONObject jsonObj = new JSONObject();
   	 try {
   		 if (purchase != null)
	   	 {
   		    jsonObj.put("Result", result.getResponse());
   		    jsonObj.put("ItemType", purchase.getItemType());
   		    jsonObj.put("OrderId", purchase.getOrderId());
   		    jsonObj.put("Sku", purchase.getSku());
   		    jsonObj.put("PackageName", purchase.getPackageName());
   		    jsonObj.put("PurchaseData", purchase.getOriginalJson());
   		    jsonObj.put("PurchaseTime", purchase.getPurchaseTime());
   		    jsonObj.put("PurchaseState", purchase.getPurchaseState());
   		    jsonObj.put("DeveloperPayLoad", purchase.getDeveloperPayload());
   		    jsonObj.put("Signature", purchase.getSignature());
   		    jsonObj.put("Token", purchase.getToken());
   	   	 }
   		 else
   			 jsonObj.put("Result", -1);
		  } catch (JSONException e) {
   		e.printStackTrace();
   	  }
   	  UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "IAPQueryMyInventorySucceeded", ""+jsonObj.toString());
   	 }


};
