// Stand-in for TedImagePicker (not served): the kinds of media the picker offers.
package gun0912.tedimagepicker.builder.type;

public enum MediaType {
    IMAGE, VIDEO
}
