// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a pair of values.
package com.minecolonies.api.util;

public class Tuple<A, B> {
    private final A a;
    private final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
