/*
 * Base for one-shot chat message sends. startSendAction stamps the message with the subclass's
 * type and a sending status, stores the callback, then calls executeRequest. The subclass later
 * calls requestResult, which writes the final content and reports to the callback, either
 * synchronously for text or from an upload callback for files. Requests are created only through
 * Builder.build, which reads the builder's generic type argument by reflection and invokes that
 * request class's constructor taking the builder.
 */
package cn.ac.alvario.ui.chat.request;

import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.utils.LogUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Description
 * 消息请求, 构造出可用的content
 * 抽象方法有发送action, 处理好后, 更新对应的消息内容(content), 并回调RequestResultCallback
 * 额外的, 可拥有有针对不同消息类型, 而创建的构造方法
 * <p>
 */
public abstract class MessageRequest {


    public static final int MESSAGE_TYPE_TEXT = 1;
    public static final int MESSAGE_TYPE_IMAGE = 3;
    public static final int MESSAGE_TYPE_VOICE = 34;
    public static final int MESSAGE_TYPE_VIDEO = 43;
    public static final int MESSAGE_TYPE_CALLING = 50;
    public static final int MESSAGE_TYPE_SHARE_CARD = 42;
    public static final int MESSAGE_TYPE_CUSTOM_EXPRESSION = 47;
    public static final int MESSAGE_TYPE_LOCATION = 48;
    public static final int MESSAGE_TYPE_CHATROOM_CALLING = 64;
    public static final int MESSAGE_TYPE_URL = 49;
    public static final int MESSAGE_TYPE_ACCOUNT_TRANSFER = 419430449;
    public static final int MESSAGE_TYPE_RED_ENVELOPES = 436207665;
    public static final int MESSAGE_TYPE_REAL_TIME_POSITION = 1879048186;

    public static final int MESSAGE_TYPE_SYSTEM = 10000;
    public static final int MESSAGE_TYPE_MEMBER_CHANGE = 570425393;
    public static final int MESSAGE_TYPE_SYSTEM_MONEY = -10001;
    public static final int MESSAGE_TYPE_TIME_DIVIDER = -12346789;
    public static final int MESSAGE_TYPE_JX_SYS_TEXT = 90000;
    public static final int MESSAGE_TYPE_TEXT_WITH_AT = 90001;

    /**
     * Values for ChatMessage.sendStatus; this class sets SENDING on start, and file requests set
     * FAILURE when an upload fails.
     */
    public static final int MSG_SEND_STATUS_SUCCESS = 0;
    public static final int MSG_SEND_STATUS_SENDING = 1;
    public static final int MSG_SEND_STATUS_FAILURE = 2;

    @IntDef({MESSAGE_TYPE_TEXT, MESSAGE_TYPE_IMAGE, MESSAGE_TYPE_VOICE, MESSAGE_TYPE_VIDEO, MESSAGE_TYPE_CALLING,
            MESSAGE_TYPE_SHARE_CARD, MESSAGE_TYPE_CUSTOM_EXPRESSION, MESSAGE_TYPE_LOCATION, MESSAGE_TYPE_CHATROOM_CALLING,
            MESSAGE_TYPE_URL, MESSAGE_TYPE_ACCOUNT_TRANSFER, MESSAGE_TYPE_RED_ENVELOPES, MESSAGE_TYPE_REAL_TIME_POSITION,
            MESSAGE_TYPE_SYSTEM, MESSAGE_TYPE_MEMBER_CHANGE, MESSAGE_TYPE_SYSTEM_MONEY, MESSAGE_TYPE_TIME_DIVIDER,
            MESSAGE_TYPE_JX_SYS_TEXT, MESSAGE_TYPE_TEXT_WITH_AT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageTypeDef {

    }

    /**
     * Both stay null until startSendAction; a non-null mMsg marks the request as used.
     */
    protected ChatMessage mMsg;
    protected RequestResultCallback mCallback;

    protected MessageRequest(Builder builder) {

    }


    public void startSendAction(@NonNull ChatMessage msg, @NonNull RequestResultCallback callback) {

        // A second call throws even with a different message, so each send needs a fresh request
        // from its builder.
        if (mMsg != null) {
            throw new IllegalStateException("request could not be reused ");
        }
        mMsg = msg;
        // Type and status are set before executeRequest, so a subclass that finishes synchronously
        // reports an already stamped message.
        msg.msgType = getMessageType();
        msg.sendStatus = MSG_SEND_STATUS_SENDING;
        mCallback = callback;
        executeRequest(msg);
        LogUtils.LOGE("MessageRequest startSendAction executeRequest result \n " + msg.toString());
    }

    /**
     * Must only run after startSendAction, since it dereferences mMsg and mCallback; it overwrites
     * any placeholder content set earlier.
     */
    protected void requestResult(boolean success, String content) {
        mMsg.content = content;
        mCallback.onResult(success, mMsg);
    }

    protected abstract void executeRequest(ChatMessage msg);


    public abstract int getMessageType();

    protected abstract static class Builder<T extends MessageRequest> {
        /**
         * Example: TextMessageRequest.Builder's generic superclass is
         * MessageRequest.Builder<TextMessageRequest>, so the argument is TextMessageRequest and
         * its constructor taking a TextMessageRequest.Builder is called with this builder.
         */
        public final T build() {
            Class<? extends Builder> clazz = getClass();

            try {

                LogUtils.LOGE(getClass().getName() + " get type ");
                Type type = clazz.getGenericSuperclass();
                // A builder that extends another builder without type arguments sees a raw Class
                // here and fails, so the concrete builder must directly name its request type.
                if (type instanceof Class) {
                    throw new RuntimeException("Missing type parameter.");
                }
                final Type typeArgument = ((ParameterizedType) type).getActualTypeArguments()[0];
                // Type.getTypeName is only available from API 28 on Android.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    LogUtils.LOGE("type name " + typeArgument.getTypeName());
                }

                if (typeArgument instanceof Class) {

                    final Class requestClass = (Class) typeArgument;
                    final Constructor<T>[] constructors = requestClass.getDeclaredConstructors();
                    Constructor<T> constructor = null;
                    for (Constructor<T> item : constructors) {
                        Class<?>[] parameterTypes = item.getParameterTypes();
                        LogUtils.LOGE("get constructor " + item.toString());
                        // Matches a one-argument constructor whose parameter is this builder's
                        // class or a subclass of it; protected and private constructors qualify
                        // because getDeclaredConstructors is used, and setAccessible below lets
                        // them be called.
                        if (parameterTypes.length == 1 && getClass().isAssignableFrom(parameterTypes[0])) {
                            constructor = item;
                            break;
                        }
                    }
                    if (constructor != null) {
                        constructor.setAccessible(true);
                        return constructor.newInstance(this);
                    }
                }
            } catch (NullPointerException e) {
                final NullPointerException throwable = new NullPointerException("Generic type must be declared");
                throwable.addSuppressed(e);
                throw throwable;
            } catch (ClassCastException e) {
                new ClassCastException("Generic type must be subclass of MessageRequest ").addSuppressed(e);
                throw new ClassCastException();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Reached when no matching constructor exists or a reflective call failed, including
            // an exception thrown inside the request constructor.
            return null;
        }

    }

    /**
     * Receives the ChatMessage passed to startSendAction, with its content already replaced by
     * requestResult.
     */
    public interface RequestResultCallback {
        void onResult(boolean success, ChatMessage msg);
    }
}
