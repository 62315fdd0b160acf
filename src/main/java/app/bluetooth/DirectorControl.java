/*
 * Lets a response handler resume or halt a director's sending.
 */
package app.bluetooth;

public interface DirectorControl {

    public void continueSending();
    public void stop();
}
