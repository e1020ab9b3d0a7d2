// Stand-in for the WMA (JSR 120) interface, which no package registry serves: only the member
// the game calls.
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);
}
