// Stand-in for the NavNet library's Context: handed back to a service callback.
package com.ti.eps.navnet;

public class Context {
}
