/*
 * Connects a game's calls to the SuperHelper platform SDK for login, payment, role upload and
 * exit, and to GMHelper for in-game store pages. Results go back to the game through a shared
 * static CallbackReceiver. The singleton needs setCurrentActivity and then registerSdkEvent before
 * initSDK, login, pay or any lifecycle forward, because those methods use superHelper and the
 * receiver. Most SDK calls are posted to the UI thread with runOnUiThread, and their outcomes
 * arrive later through listener callbacks that map onto receiver methods. The static methods that
 * return strings give JSON text built with Json.converJson.
 */
package com.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.WindowManager;

import com.qipa.gmsupersdk.base.GMHelper;
import com.qipa.gmsupersdk.base.IGmTopupListen;
import com.qipa.gmsupersdk.constant.FunctionType;
import com.sdk.callbackinf.CallbackReceiver;
import com.sdk.utils.AjaxWait;
import com.sdk.utils.json.Json;
import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.CanEnterListen;
import com.mellerel.common.listen.GameInforListen;
import com.mellerel.common.listen.LoginListen;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.common.listen.LogoutListen;
import com.mellerel.common.listen.PayListen;
import com.mellerel.presenter.SuperHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKMgr {
	private static final String TAG = "SDKMgr";
	private static SDKMgr sInstance;
	/**
	 * Stays null until registerSdkEvent creates it, and every listener below calls into it.
	 */
	private static CallbackReceiver _sReceiverCallback;
	/**
	 * Role type sent with each role upload. It is static, so it persists between postInfoToPf
	 * calls, and dataType 1 reuses whatever value the previous upload left, starting from "0".
	 */
	private static String isNewRole = "0";
	
	private static  Activity _gameActivity;
	
  /**
   * Stays true until registerSdkEvent's UI-thread setup has run, and initSDK polls it. It is
   * volatile, so a write on the UI thread is seen by readers on other threads.
   */
  public static volatile boolean isNeedInitChannel = true;

	private HandlerThread _handlerLooper = null;
	private Handler _handler = null;
	private Runnable _runnable = null;

	private String _sid = null;
	private Bundle savedInstanceState;
	public boolean mIsInit = false;
	private boolean iscanenter = false;
	private boolean isFromGameChange = false;
  /**
   * Set when initSDK reports a failure. From then on, each initSDK call re-runs activity_creat
   * instead of reporting an outcome.
   */
  private boolean isNeedAgainInitChannel = false;

	private SuperHelper superHelper;
	private boolean isInitSuccess;
	
	private Map<String, String> appInfo;

	private SDKMgr() {

	}

	public static SDKMgr getInstance() {
		if (sInstance == null) {
			sInstance = new SDKMgr();
		}
		return sInstance;
	}

	/**
	 * Must be called first. Stores the activity that every runOnUiThread uses and the bundle later
	 * passed to activity_creat, and fetches the SuperHelper instance.
	 */
	public void setCurrentActivity(Activity activity,Bundle savedInstanceState) {
		_gameActivity = activity;
		this.savedInstanceState = savedInstanceState;
		superHelper = SuperHelper.geApi();

	}
	
	  /**
	   * Registers the listener for logouts that the platform starts. On success the game is told,
	   * and login() starts a new login flow straight away.
	   */
	  private void setSYListeners() {

		    superHelper.register_logoutListen(new LogoutListen() {
					
					@Override
					public void logout_success(String message) {
						Log.w(TAG, "logout_success");
						_sReceiverCallback.onLogoutSucc();
						login();
					}
					
					@Override
					public void logout_defeat(String message) {
						Log.w(TAG, "logout_defeat");
						_sReceiverCallback.onLogoutFailed();
					}
					
					@Override
					public void defeat(String message) {
						Log.w(TAG, "defeat");
						_sReceiverCallback.onLogoutFailed();
					}
				});
		  }
	  /**
	   * Creates the receiver synchronously, then runs the SDK setup on the UI thread. The init
	   * flags change only after that runnable has run, which is what initSDK waits for.
	   */
	  public void registerSdkEvent(){
		  _sReceiverCallback = new CallbackReceiver();
		  
		  _gameActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

				    superHelper.activity_creat(_gameActivity, savedInstanceState);

					GMHelper.init(_gameActivity);
		            Log.w(TAG, "设置监听器们");
				    setSYListeners();
		            isNeedInitChannel = false;
		            isInitSuccess = true;
		            mIsInit = true;
				}

			});
	  }

	/**
	 * Reports the init outcome to the game. While isNeedInitChannel is still true, the check
	 * reposts itself every 4000 ms. Once it is false, onInitSucc fires if isInitSuccess is true;
	 * otherwise both retry flags are set and onInitFailed fires.
	 */
	public void initSDK() {
    Log.w(TAG, "开始init通知");

		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
        /** 作用主要是这样的:针对sysdk初始化失败了,渠道方false了,但是再次调用initSDK()通知时,不是不进来的,而是根据之前的标志,再次进来执行下面的初始化逻辑 */
			  if (!isNeedAgainInitChannel) {
            if (!isNeedInitChannel) {
              if (isInitSuccess) {
                Log.w(TAG, "初始化成功通知");
                _sReceiverCallback.onInitSucc();
              } else {
                Log.w(TAG, "初始化失败通知");
                isNeedAgainInitChannel = true;
                isNeedInitChannel = true;
                _sReceiverCallback.onInitFailed();
              }
            } else {
              // Created inside the UI-thread runnable, so this Handler binds to the main looper
              // and the delayed retry also runs there.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  Log.w(TAG, "渠道方还没初始化完成,大神稍等");
                  initSDK();
                }
              },4000L);
            }
          } else {

            Log.w(TAG, "sysdk-init初始化失败了,所以需要再次初始化");
            // The retry path only re-runs the platform setup and sends no receiver callback.
            superHelper.activity_creat(_gameActivity, savedInstanceState);
          }
			}

		});
	}


	/**
	 * Called by the game, and again by the registered logout listener after a platform logout
	 * succeeds.
	 */
	public void login() {		
		Log.w(TAG, "login calling...");
		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				superHelper.login(new LoginListen() {

					@Override
					public void login_success(final String message) {
						 Log.e("zkf", "login_success");
						 try {
							 // The success payload must be JSON with super_user_id and token. If
							 // either is missing, the exception is caught and the game receives no
							 // login callback.
							 JSONObject logininfo =new JSONObject(message);
							  String userid = logininfo.getString("super_user_id");
							  String token = logininfo.getString("token");
							  _sReceiverCallback.onLoginSucc(token, userid,"");
							  Log.e("zkf", "userid=" + userid);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					
					@Override
					public void defeat(final String message) {
						 Log.e("zkf", message);
						 _sReceiverCallback.onLoginFailed(message);
						
					}
					
					@Override
					public void login_defeat(String message) {
						 Log.e("zkf", message);
						 _sReceiverCallback.onLoginFailed(message);
						
					}
				});
			}
		});

	}

	/**
	 * Removes any stored loginRet response, so getLoginReturn falls back to code -2 until a new
	 * one is stored. It then logs out through the platform. Unlike the registered listener, a
	 * success here does not start login().
	 */
	public void logout() {
		isFromGameChange = true;
		Log.w(TAG, "自己游戏内切换账号... logout() calling...");
		AjaxWait.getInstance().remove("loginRet");
		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.w(TAG, "doAccountSwitch() calling...");
				superHelper.logout(new LogoutListen() {
					
					@Override
					public void logout_success(final String message) {
        		 Log.e("zkf", message);
        		 	_sReceiverCallback.onLogoutSucc();

					}

					@Override
					public void logout_defeat(final String message) {
						 Log.e("zkf", message);
				 		_sReceiverCallback.onLogoutFailed();

					}

					@Override
					public void defeat(final String message) {
						 Log.e("zkf", message);
			    		 _sReceiverCallback.onLogoutFailed();

					}
				});
			}

		});
	}
	

	  /**
	   * Runs the same sequence as logout(): removes loginRet, then logs out through the platform,
	   * with both failure callbacks mapped to onLogoutFailed.
	   */
	  public void switchAccount() {
			isFromGameChange = true;
			Log.w(TAG, "自己游戏内切换账号... switchAccount() calling...");
			AjaxWait.getInstance().remove("loginRet");
			_gameActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.w(TAG, "doAccountSwitch() calling...");
					superHelper.logout(new LogoutListen() {
						
						@Override
						public void logout_success(final String message) {
			    		 	_sReceiverCallback.onLogoutSucc();

						}

						@Override
						public void logout_defeat(final String message) {
					 	     _sReceiverCallback.onLogoutFailed();

						}

						@Override
						public void defeat(final String message) {
				    		 _sReceiverCallback.onLogoutFailed();

						}
					});
				}

			});
		
	}

	/**
	 * Opens the GM store page. A top-up click reaches the game as onCallGame("openGMStore", "0").
	 */
	public void openGMStore() {
		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GMHelper.geApi().openGMStore(FunctionType.GMStore,
						_gameActivity, new IGmTopupListen() {

							@Override
							public void onTopupClick() {
								_sReceiverCallback.onCallGame("openGMStore",
										"0");
							}
						});
			}
		});
	}

	public void openResourcesStore() {
		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Passes no top-up listener, so this page forwards nothing to the game.
				GMHelper.geApi().openGMStore(FunctionType.ResourcesStore,
						_gameActivity, null);
			}

		});
	}
	
	public void openSuperDiscount() {
		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GMHelper.geApi().openGMStore(FunctionType.SuperDiscount,
						_gameActivity, new IGmTopupListen() {

							@Override
							public void onTopupClick() {
								_sReceiverCallback.onCallGame(
										"openSuperDiscount", "0");
							}
						});
			}
		});
	}

	  /**
	   * Parses serverID and serverName on the caller's thread. Both setters run only after both
	   * reads succeed, so a bad string leaves neither field set, yet the check still runs. The
	   * result is stored and reported as "0" for true and "-1" for false.
	   */
	  public void canEnter(String parameter)
	  {
	    final GameInfor gameInfor = new GameInfor();
	    try {
	      JSONObject json = new JSONObject(parameter);
	      String serviceID = json.getString("serverID");
	      String serviceName = json.getString("serverName");
	      gameInfor.setService_name(serviceName);
	      gameInfor.setService_id(serviceID);
	    } catch (JSONException e) {
	      e.printStackTrace();
	      Log.d(TAG, "err.........:canEnter:..");
	    }
	    _gameActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {				
					superHelper.canEnter(gameInfor, new CanEnterListen() {
						
						@Override
						public void canEnterListen(boolean canEnterFlag) {
							iscanenter = canEnterFlag;
							String canEnter = iscanenter?"0":"-1";
							_sReceiverCallback.onCallGame("canEnterResult", canEnter);
						}
					});
				}
			});
	   
	  }
	  /**
	   * Returns the last flag delivered by canEnter's listener, which is false until one arrives.
	   */
	  public boolean canEnterResult()
	  {
	    return this.iscanenter;
	  }

	/**
	 * Builds a payment order from the game's JSON and hands it to the platform on the UI thread.
	 * Every key read below must be present: a missing key throws, is caught at the end, and
	 * nothing is sent or reported to the game.
	 */
	public void pay(final String parameter) {
		Log.w(TAG, "pay calling...");
		// The payment HandlerThread is created on the first call and reused on later ones.
		if (this._handler == null) {
			this._handlerLooper = new HandlerThread("payHandlerLooper");
			this._handlerLooper.start();
			this._handler = new Handler(this._handlerLooper.getLooper());
		}
		if (this._runnable != null) {
			this._handler.removeCallbacks(this._runnable);
			this._runnable = null;
		}
		try {

			JSONObject obj = new JSONObject(parameter);
			String roleId = obj.getString("roleID");
			String roleName = obj.getString("roleName");
			int roleLevel = obj.getInt("roleLevel");
			String serverID = obj.getString("serverID");
			String serverName = obj.getString("serverName");
			String extension = obj.getString("extension");// 透传参数
			String productID = obj.getString("productId");
			String productName = obj.getString("productName");
			String productDesc = obj.getString("productDesc");
			int price = obj.getInt("price");
			int ratio = obj.getInt("ratio");
			String orderid = obj.getString("orderid");
			String payNotifyUrl = obj.getString("payNotifyUrl");
			int coinNum = obj.getInt("coinNum");

			String vip = obj.getString("vip");// 玩家的vip等级（Integer）
			String PartyName = obj.getString("PartyName");// 帮派名称
		
			int amount = ratio * price;
			String productprice = amount + "";

			final MellerelPay mellerelPay = new MellerelPay();
			mellerelPay.setCount(1);
			mellerelPay.setGame_order_sn(orderid);
			mellerelPay.setGood_id(productID);
			mellerelPay.setGood_name(productName);
			// The money sent is the raw price. For example, price 6 with ratio 10 still sends 6.
			mellerelPay.setMoney(price);
			// The pay time is the device clock in milliseconds, as a string.
			mellerelPay.setPay_time(System.currentTimeMillis() + "");
			mellerelPay.setRemark(extension);
			mellerelPay.setRole_id(roleId);
			mellerelPay.setRole_name(roleName);
			mellerelPay.setRole_level(String.valueOf(roleLevel));
			mellerelPay.setService_id(serverID);
			mellerelPay.setService_name(serverName);

			_gameActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					superHelper.pay(mellerelPay, new PayListen() {

						@Override
						public void defeat(String message) {
							Log.e("zkf", "支付上报失败" + message);
							_sReceiverCallback.onPayFailed(message, message);
						}

						@Override
						public void pay_success(String message) {
							Log.e("zkf", "支付上报成功" + message);
							_sReceiverCallback.onPaySuccess(message);
						}

						@Override
						public void pay_defeat(String message) {
							Log.e("zkf", "支付上报失败" + message);
							_sReceiverCallback.onPayFailed(message, message);
						}
					});
				}
			});
		} catch (JSONException error) {
			error.printStackTrace();
			Log.d(TAG, "err.........:pay:..");
		}

	}
	/**
	 * 获取登录返回值
	 * 
	 * @return
	 */
	public static String getLoginReturn() {
		// Reads the stored loginRet response. When none exists, it builds a map with code -2 so
		// the caller still gets a code and message.
		Map retMap = (Map) AjaxWait.getInstance().getResponse("loginRet");
		if (retMap == null) {
			retMap = new HashMap();
			retMap.put("code", Integer.valueOf(-2));
			retMap.put("msg", "获取数据失败");
			return Json.converJson(retMap);
		}
		return Json.converJson(retMap);
	}

	/**
	 * 上传角色信息
	 */
	public static String postInfoToPf(final String sParamJson) {

		// Returns code 0 as soon as the upload is posted. Parsing and setData run later on the UI
		// thread, so a parse or upload failure shows only in the log.
		Map map = new HashMap();
		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject obj = new JSONObject(sParamJson);
					String roleId = obj.getString("roleID");
					String roleName = obj.getString("roleName");
					String roleLevel = obj.getString("roleLevel");
					int serverID = obj.getInt("serverID");
					String serverName = obj.getString("serverName");
					long roleCreateTime = obj.getLong("roleCreateTime");
					long roleLevelUpTime = obj.getLong("roleLevelUpTime");

					String vip = obj.getString("vip");// 玩家的vip等级（Integer）
					// A vip level of "0" is sent as "1".
					if (vip.equals("0")) {
						vip = "1";
					}

					String PartyName = obj.getString("PartyName");// 帮派名称
					int dataType = obj.getInt("dataType");// 上报角色数据的类型，1.在选择服务器时上传.2.在创建角色时上传.3.在进入游戏时上传.4.玩家角色升级时上传.5.退出游戏时上传
					
					int moneyNum = obj.getInt("moneyNum");
					long time = 0;
					long id = System.currentTimeMillis();
					/**
					 * 角色类型: createrole（创建角色） enterserver（进入游戏）
					 * levelup（角色升级）
					 */
					if (dataType == 1) { // 选择服务器时上传, 角色类型保持不变
						// dataType mapping: 1 keeps the previous role type and uses the current
						// time; 2 is createrole with roleCreateTime; 3 is enterserver with the
						// current time; 4 is levelup with roleLevelUpTime. Any other value, such
						// as 5, is sent as levelup with the current time.
						time = id;
					} else if (dataType == 2) {// 创建角色 :
						Log.w(TAG, "创建角色");
						isNewRole = "createrole";
						time = roleCreateTime;
					} else if (dataType == 3) {/**
												 * 登录游戏:进入游戏
												 **/
						isNewRole = "enterserver";
						time = id;
					} else if (dataType == 4) {/** 升级 :角色升级 */
						isNewRole = "levelup";
						time = roleLevelUpTime;
						Log.w(TAG, "角色升级,level=" + roleLevel);
					} else {
						isNewRole = "levelup";// 角色升级
						time = id;
					}

					Log.w(TAG, "进入游戏,isNewRole=" + isNewRole);
					
					GameInfor gamein =new GameInfor();
					gamein.setRole_type(isNewRole);					
					gamein.setService_name(serverName);
					gamein.setService_id(String.valueOf(serverID));
					gamein.setRole_id(roleId);
					gamein.setRole_name(roleName);
					gamein.setRole_level(roleLevel);
					gamein.setDescribe("");
					gamein.setMoney(String.valueOf(moneyNum));
					// Power and experience are sent as a fixed "1", and describe as an empty
					// string.
					gamein.setPower_value("1");
					gamein.setExperience("1");
					gamein.setVip(vip);
					gamein.setPartyName(PartyName);
					gamein.setRole_time(time+"");
					
					 SuperHelper.geApi().setData(gamein, new GameInforListen() {
							
							@Override
							public void game_info_success(String msg) {
								 Log.e("zkf", "角色上报成功"+msg);								
							}
							
							@Override
							public void game_info_defeat(String msg) {
							    Log.e("zkf", "角色上报失败"+msg);						
							}
							
							@Override
							public void defeat(String msg) {
							    Log.e("zkf", "角色上报失败"+msg);
							}
						});
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		map.put("code", Integer.valueOf(0));
		map.put("msg", "账号有效");

		return Json.converJson(map);
	}


	/**
	 * This method and the no-op methods and empty-string getters after it make no SDK calls.
	 */
	public void channelCenter(String message) {

	}
	
	public void createRole(String parameter) {

	}
	
	public void chargeStatus(String message) {

	}
	
	public String getGameChannelId() {
		return "";
	}

	public void initDataEye(final String json) {

	}

	public String getCustomValue() {
		return "";
	}

	public String getChannelParameter1() {
		return "";
	}

	public String getChannelParameter2() {
		return "";
	}

	/**
	 * Shows the platform's exit dialog. Confirming finishes the activity and ends the process with
	 * System.exit(0); cancelling only prints.
	 */
	public void exitSDK() {
		Log.d(TAG, "exitSDK calling...");
		_gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				superHelper.EndGame(new LogoutGameListen() {

					@Override
					public void confirm() {
						System.out.println("我是游戏退出方法");
						_gameActivity.finish();
						System.exit(0);
					}

					@Override
					public void cancel() {
						System.out.println("我是游戏取消方法");
					}
				});
			}
		});
	}

	public void exitActivity() {
		Log.d(TAG, "exitActivity calling...");
		// The null check lets this run before setCurrentActivity.
		if (_gameActivity != null) {
			_gameActivity.finish();
		}
	}

	public String getSid() {
		Log.d(TAG, "getSid calling...");
		return this._sid;
	}

	public void setSid(String sid) {
		this._sid = sid;
	}

	/**
	 * Returns 0 when the sid is non-empty. For null or an empty string, for example before setSid
	 * is called, it returns -1.
	 */
	public int isUserInvalid() {
		if (getSid() != null && !"".equals(getSid())) {

			return 0;

		}
		return -1;
	}

	/**
	 * Only checks that the parameter is JSON with an accountid key. Either way it returns without
	 * storing anything or sending a callback.
	 */
	public void createAccount(String parameter) {

		JSONObject obj = null;
		try {
			obj = new JSONObject(parameter);
		} catch (JSONException e) {
			return;
		}
		try {
			obj.getString("accountid");
		} catch (JSONException e) {
			return;
		}

	}

	public void onDestroy() {
		// Destroy is forwarded only after registerSdkEvent's UI-thread setup has set
		// isInitSuccess.
		if (isInitSuccess) {
			superHelper.activity_destroy();
		}

	}

	public void onStart() {
		// This and the lifecycle forwards below call superHelper directly on the caller's thread,
		// so setCurrentActivity must have run first.
		superHelper.activity_start();
	}

	public void onStop() {
		superHelper.activity_stop();
	}

	public void onResume() {
		superHelper.activity_resume();
	}

	public void onPause() {
		superHelper.activity_pause();
	}

	public void onRestart() {
		superHelper.activity_restart();
	}
	
	/**
	 * Unlike exitSDK, confirming here leaves closing the game to the game itself, through
	 * onExit("0").
	 */
	public void onBackPressed() {
		Log.w(TAG, "onBackPressed calling...");
		superHelper.EndGame(new LogoutGameListen() {

			@Override
			public void confirm() {
				System.out.println("我是游戏退出方法");
				_sReceiverCallback.onExit("0");
			}

			@Override
			public void cancel() {
				System.out.println("我是游戏取消方法");
			}
		});

	}

	public void onSaveInstanceState(Bundle outState) {
		superHelper.activity_save_instance_state(outState);

	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		superHelper.activity_restore_instance_state(savedInstanceState);

	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Only logs; focus changes are not forwarded to either SDK.
		Log.w(TAG, "onWindowFocusChanged calling...");
	}

	public void onWindowAttributesChanged(
			WindowManager.LayoutParams params) {

	}

}
