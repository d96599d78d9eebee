/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk;

import com.wibmo.threeds2.sdk.event.ACSPageEvents;
import com.wibmo.threeds2.sdk.event.CompletionEvent;
import com.wibmo.threeds2.sdk.event.ProtocolErrorEvent;
import com.wibmo.threeds2.sdk.event.RuntimeErrorEvent;

public interface ChallengeStatusReceiver {
    void acsPageActionTaken(ACSPageEvents acsPageEvents);

    void completed(CompletionEvent completionEvent);

    void cancelled(CompletionEvent completionEvent);

    void timedout();

    void protocolError(ProtocolErrorEvent protocolErrorEvent);

    void runtimeError(RuntimeErrorEvent runtimeErrorEvent);
}
