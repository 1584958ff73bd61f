/*
 * Adds nothing to RVPhotoPage and behaves exactly like its parent class.
 */
package com.obdatro.rotoviewphoto;

public class SinglePhotoPage extends RVPhotoPage
{
}
