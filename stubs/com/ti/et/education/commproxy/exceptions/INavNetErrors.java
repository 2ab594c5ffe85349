// Stand-in for the framework's INavNetErrors type.
package com.ti.et.education.commproxy.exceptions;

public interface INavNetErrors {
}
