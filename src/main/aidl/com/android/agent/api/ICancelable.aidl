// Handle of a pending agent request.
package com.android.agent.api;

interface ICancelable {
    void cancel();
}
