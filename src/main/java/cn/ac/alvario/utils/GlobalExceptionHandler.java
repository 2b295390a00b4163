/*
 * Handles uncaught exceptions by writing the stack trace to a LogUtils error stream, and also to
 * stderr when logging is enabled. It then tells each registered crash listener about the crash
 * with byUser false and kills the process. Listeners are kept in a list with no duplicates.
 */
package cn.ac.alvario.utils;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.LinkedList;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static GlobalExceptionHandler INSTANCE;

    private LinkedList<AppCrashListener> listeners = new LinkedList<>();

    private GlobalExceptionHandler()
    {

    }

    public static GlobalExceptionHandler getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new GlobalExceptionHandler();
        }
        return INSTANCE;
    }

    /**
     * Null listeners are ignored, as are listeners already present by equals.
     */
    public void addOnAppCrashListener(AppCrashListener l)
    {
        if (l != null && !listeners.contains(l))
        {
            listeners.add(l);
        }
    }

    public void removeAppCrashListener(AppCrashListener l)
    {
        if (l != null)
        {
            listeners.remove(l);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        //这里主要是报错输出到本地文件等
        PrintStream printStream = null;
        try
        {
            // A FileNotFoundException here only skips writing to the file; the listeners are still
            // notified and the process is still killed.
            printStream = LogUtils.getErrorPrintStream(AppHolder.getContext());
            if (printStream != null)
            {
                e.printStackTrace(printStream);
            }
            if (LogUtils.LOGGING_ENABLED)
            {
                e.printStackTrace();
            }
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
        finally
        {
            // Runs even when writing failed; printStream may still be null at this point.
            FileTool.closeIO(printStream);
        }

        //通知app异常退出
        notifyAppCrash();

        // 杀死该应用进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void notifyAppCrash()
    {
        for (AppCrashListener l : listeners)
        {
            l.onAppCrash(false);
        }
    }

    public interface AppCrashListener
    {
        public void onAppCrash(boolean byUser);
    }


}
