// Stand-in for the host platform's class: a plug-in that the event centre calls with an event.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
