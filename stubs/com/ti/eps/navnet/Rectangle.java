// Stand-in for the NavNet library's Rectangle: the screen area of a capture (the whole screen here).
package com.ti.eps.navnet;

public class Rectangle {
}
