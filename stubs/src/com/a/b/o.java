// Stand-in for the short-named Volley response listeners (com.a.b.o): b_2 hears the answer,
// a_2 the error (com.a.b.t).
package com.a.b;

public class o {

    public interface b_2<T> {
        void a(T response);
    }

    public interface a_2 {
        void a(t error);
    }
}
