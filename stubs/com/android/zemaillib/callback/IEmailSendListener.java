// Stand-in for the zemaillib SMTP mail library's send listener (see com.android.zemaillib.ZMailManager).
package com.android.zemaillib.callback;

public interface IEmailSendListener {
    void sendStart();

    void sendSuccess();

    void sendFailed(String msg);
}
