/*
 * Client contract adding l, which takes Z1.f_2 callbacks, and the argument-less q.
 */
package Y1;

public interface e_2 extends z1.a_2.f_2 {
    void l(Z1.f_2 callbacks);
    void q();
}
