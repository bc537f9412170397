package jxd.eim.photo;

/**
 * The outcome handed to TakePhoto.TakeResultListener.
 */
public class TResult {
}
