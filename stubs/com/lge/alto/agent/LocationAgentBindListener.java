// Stand-in for the location-agent service's client library (bind listener): not available here.
package com.lge.alto.agent;

public interface LocationAgentBindListener {
    public void onBindDisconnected();
}
