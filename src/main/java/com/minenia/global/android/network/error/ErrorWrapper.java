/*
 * wrap first reduces the exception to one cause, then picks the error type by instanceof on that
 * cause. The chain is walked only while each link is a java or javax type, so a link from another
 * package cuts it off.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps an exception to a typed HttpError using the deepest java or javax cause in its chain whose
 * type it knows, or else the deepest java or javax cause.
 */
public class ErrorWrapper {

    private Exception realException;

    public ErrorWrapper(Exception realError) {
        this.realException = realError;
    }

    public HttpError wrap() {
        // If the outer exception is not itself a java or javax type, the list is empty, realCause
        // is null, and the result is a plain HttpError with no cause.
        Throwable realCause = getRootCause(realException);
        if (realCause instanceof UnknownHostException) {
            return new UnknownHostError(realCause);
        } else if (realCause instanceof ConnectException) {
            // 不能连接服务器
            return new ConnectionError(realCause);
        } else if (realCause instanceof SocketTimeoutException) {
            // 读取超时
            return new TimeoutError(realCause);
        } else if (realCause instanceof CertificateExpiredException) {
            // 证书过期
            CertificateError error = new CertificateError(realCause);
            error.setCode(HttpErrorCode.CERTIFICATE_EXPIRE_ERROR);
            return error;
        } else if (realCause instanceof CertificateException) {
            // ssl拒绝
            CertificateError error = new CertificateError(realCause);
            error.setCode(HttpErrorCode.CERTIFICATE_ERROR);
            return error;
        } else {
            return new HttpError(realCause);
        }
    }

    private Throwable getRootCause(Throwable throwable) {
        List<Throwable> list = getThrowableList(throwable);
        // The scan runs from the deepest link upward. For example, an SSLHandshakeException that
        // wraps a CertificateException yields the CertificateException.
        for (int i = list.size() - 1; i >= 0; i--) {
            Throwable cause = list.get(i);
            if (cause instanceof UnknownHostException || cause instanceof ConnectException
                    || cause instanceof SocketTimeoutException || cause instanceof CertificateException) {
                return cause;
            }
        }
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private List<Throwable> getThrowableList(Throwable throwable) {
        List<Throwable> list = new ArrayList<Throwable>();
        // The contains check stops a cause chain that loops back on itself.
        while (throwable != null && !list.contains(throwable) && isJavaClass(throwable)) {
            list.add(throwable);
            throwable = throwable.getCause();
        }
        return list;
    }

    private boolean isJavaClass(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String name = throwable.getClass().getName();
        return name != null && (name.startsWith("java.") || name.startsWith("javax."));
    }
}
