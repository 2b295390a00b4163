/*
 * Process-wide singleton that caches friend, chatroom and chatroom-member models fetched through
 * CloudUserManager. Each getter reads its map under the instance lock. A hit goes to the callback
 * on the main thread at once. A miss builds an Observable that fetches on an io thread, emits the
 * result to the main thread and then stores it. The emit path holds the callback weakly, so a
 * collected callback gets nothing, while the null-result path holds it strongly. Account info is
 * not cached.
 */
package cn.ac.alvario.ui;

import android.os.Looper;
import android.util.ArrayMap;
import android.util.LongSparseArray;

import androidx.annotation.UiThread;

import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.model.WechatUserInfoModel;
import cn.ac.alvario.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public class UserInfoCache {

	/**
	 * The friend fetches fill this map and friendInfoByWechatId together, so one model can be
	 * reached by either key.
	 */
	private LongSparseArray<WechatFriendInfoModel> friendInfoById = new LongSparseArray<>();
	private ArrayMap<String, WechatFriendInfoModel> friendInfoByWechatId = new ArrayMap<>();
	private LongSparseArray<WeChatRoomModel> chatroomInfoById = new LongSparseArray<>();
	/**
	 * Filled from room member lists and by getChatRoomMemberByWechatId, never by the friend
	 * fetches.
	 */
	private ArrayMap<String, WechatFriendInfoModel> chatroomMemberInfoByWechatId = new ArrayMap<>();

	private UserInfoCache() {

	}

	public static UserInfoCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Fetches on the io scheduler and delivers on the main thread; the weak reference is resolved
	 * only at delivery time.
	 */
	private <T> void observeAndCallback(Observable<T> sourceObservable, WeakReference<UserInfoCallback<T>> callback) {
		sourceObservable.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(t -> {
					UserInfoCallback<T> cb = callback.get();
					if (cb != null) {
						cb.onResult(t);
					}
				});
	}

	/**
	 * Returns false only for a null target, leaving cb uncalled so the caller can fetch. Otherwise
	 * it calls cb directly when already on the main looper, or schedules the call there.
	 */
	private <T> boolean tryPost2Main(T target, UserInfoCallback<T> cb) {
		if (target == null) {
			return false;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			//main thread
			cb.onResult(target);
		} else {
			AndroidSchedulers.mainThread().scheduleDirect(() -> {
				cb.onResult(target);
			});
		}
		return true;
	}

	/**
	 * The lock covers only the read, so two concurrent misses for one id both fetch; the later put
	 * replaces the earlier entry.
	 */
	public void getWechatFriendById(long friendId, UserInfoCallback<WechatFriendInfoModel> callback) {
		WechatFriendInfoModel model;
		synchronized (this) {
			model = friendInfoById.get(friendId);
		}
		if (tryPost2Main(model, callback)) {
			return;
		}
		Observable<WechatFriendInfoModel> observable = Observable.create(emitter -> {

			LogUtils.LOGE(String.format("Observable on thread %s , friendId %d", Thread.currentThread().getName(), Thread
					.currentThread().getId()));

			WechatFriendInfoModel result = CloudUserManager.getInstance().getWechatFriendByFriendId(friendId);
			// On a null result the callback runs with null on the main thread, nothing is emitted
			// and nothing is cached.
			if (result == null) {
				AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onResult(null));
				return;
			}
			// Emits first and caches afterwards. The map writes happen on the io thread, under the
			// lock that lookups take too.
			emitter.onNext(result);
			synchronized (this) {
				// The keys come from the returned model, not from the requested friendId.
				friendInfoById.put(result.id, result);
				friendInfoByWechatId.put(result.wechatId, result);
			}
		});
		observeAndCallback(observable, new WeakReference<>(callback));
	}

	/**
	 * The cache is still keyed by friendId alone; wechatAccountId is used only for the fetch.
	 */
	public void getWechatFriendById(long wechatAccountId, long friendId, UserInfoCallback<WechatFriendInfoModel> callback) {
		WechatFriendInfoModel model;
		synchronized (this) {
			model = friendInfoById.get(friendId);
		}
		if (tryPost2Main(model, callback)) {
			return;
		}
		Observable<WechatFriendInfoModel> observable = Observable.create(emitter -> {

			LogUtils.LOGE(String.format("Observable on thread %s , friendId %d", Thread.currentThread().getName(), Thread
					.currentThread().getId()));

			// Both the account id and the friend id go to the fetch, but the cache key is the
			// returned model's id.
			WechatFriendInfoModel result = CloudUserManager.getInstance().getWechatFriendById(wechatAccountId,
					friendId);
			if (result == null) {
				AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onResult(null));
				return;
			}
			emitter.onNext(result);
			synchronized (this) {
				friendInfoById.put(result.id, result);
				friendInfoByWechatId.put(result.wechatId, result);
			}
		});
		observeAndCallback(observable, new WeakReference<>(callback));
	}

	/**
	 * A miss fills both friend maps, so a later getWechatFriendById for the returned id is served
	 * from the cache.
	 */
	public void getWechatFriendByWechatId(String wechatId, UserInfoCallback<WechatFriendInfoModel> callback) {
		WechatFriendInfoModel model;
		synchronized (this) {
			model = friendInfoByWechatId.get(wechatId);
		}
		if (tryPost2Main(model, callback)) {
			return;
		}
		Observable<WechatFriendInfoModel> observable = Observable.create(emitter -> {
			LogUtils.LOGE(String.format("Observable on thread %s , id %d", Thread.currentThread().getName(), Thread
					.currentThread().getId()));
			WechatFriendInfoModel result = CloudUserManager.getInstance().getWechatFriendByWechatId(wechatId);
			if (result == null) {
				AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onResult(null));
				return;
			}
			emitter.onNext(result);
			synchronized (this) {
				friendInfoById.put(result.id, result);
				friendInfoByWechatId.put(result.wechatId, result);
			}

		});
		observeAndCallback(observable, new WeakReference<>(callback));
	}

	/**
	 * Caches the room by its id and each of its members by wechatId, making later
	 * getChatRoomMemberByWechatId calls for those members hit the cache.
	 */
	public void getChatroomById(long id, UserInfoCallback<WeChatRoomModel> callback) {
		WeChatRoomModel model;
		synchronized (this) {
			model = chatroomInfoById.get(id);
		}
		if (tryPost2Main(model, callback)) {
			return;
		}
		Observable<WeChatRoomModel> observable = Observable.create(emitter -> {
			WeChatRoomModel result = CloudUserManager.getInstance().getChatRoomById(id);
			if (result == null) {
				AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onResult(null));
				return;
			}
			emitter.onNext(result);
			synchronized (this) {
				chatroomInfoById.put(result.id, result);
				// This return leaves the emitter lambda after the room has been stored, so a room
				// with no member list is cached without member entries.
				if(result.members == null) {
					return;
				}
				for(WechatFriendInfoModel member : result.members) {
					chatroomMemberInfoByWechatId.put(member.wechatId, member);
				}
			}


		});
		observeAndCallback(observable, new WeakReference<>(callback));
	}

	/**
	 * Writes only the member map; the friend maps stay untouched.
	 */
	public void getChatRoomMemberByWechatId(String wechatId, UserInfoCallback<WechatFriendInfoModel> callback) {
		WechatFriendInfoModel model;
		synchronized (this) {
			model = chatroomMemberInfoByWechatId.get(wechatId);
		}
		if (tryPost2Main(model, callback)) {
			return;
		}
		Observable<WechatFriendInfoModel> observable = Observable.create(emitter -> {
			WechatFriendInfoModel result = CloudUserManager.getInstance().getChatRoomMemberByWechatId(wechatId);
			if (result == null) {
				AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onResult(null));
				return;
			}
			emitter.onNext(result);
			synchronized (this) {
				chatroomMemberInfoByWechatId.put(result.wechatId, result);
			}
		});
		observeAndCallback(observable, new WeakReference<>(callback));
	}

	/**
	 * Fetches on the calling thread with no caching. On a null result, tryPost2Main returns false
	 * and nothing else calls the callback.
	 */
	public void getWechatAccountInfoByWechatAccountId(long id, UserInfoCallback<WechatUserInfoModel> callback) {
		WechatUserInfoModel model = CloudUserManager.getInstance().getWechatUserById(id);
		tryPost2Main(model, callback);
	}

	/**
	 * Uses the same instance lock as the lookups and io-thread puts, so a clear never interleaves
	 * with a put; a fetch already in flight can still store its result afterwards.
	 */
	public synchronized void release() {
		friendInfoById.clear();
		friendInfoByWechatId.clear();
		chatroomInfoById.clear();
		chatroomMemberInfoByWechatId.clear();
	}

	/**
	 * INSTANCE is created on the first getInstance call, and JVM class initialization makes that
	 * creation happen only once.
	 */
	private static class SingletonHolder {
		private static final UserInfoCache INSTANCE = new UserInfoCache();
	}

	/**
	 * Every delivery path shown runs onResult on the main thread; t is null when a fetch returns
	 * nothing.
	 */
	public interface UserInfoCallback<T> {
		@UiThread
		void onResult(T t);
	}
}
