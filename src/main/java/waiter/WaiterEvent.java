/*
 * Holds a Waiter in a final field and prints it as WaiterEB(...).
 */
package waiter;

import sync.Waiter;

public final class WaiterEvent {

  public final Waiter event;

  public WaiterEvent(Waiter event) {
    this.event = event;
  }

  @Override
  public final String toString() {
    // The char '(' is appended as a character here, because the left operand is already a String.
    return "WaiterEB" + '(' + event + ')';
  }
}
