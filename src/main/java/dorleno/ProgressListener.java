/*
 * Callback that a worker uses to report its progress as a percentage.
 */
package dorleno;

public interface ProgressListener
{
    public void RaiseProgress(Object sender, String message, int percent);
}
