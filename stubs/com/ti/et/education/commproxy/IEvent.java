// Stand-in for the framework's IEvent type: an event sent to a node.
package com.ti.et.education.commproxy;

public interface IEvent {
}
