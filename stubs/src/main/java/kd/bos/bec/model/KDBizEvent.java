// Stand-in for the host platform's class: an event of the business event centre.
package kd.bos.bec.model;

public class KDBizEvent {
}
