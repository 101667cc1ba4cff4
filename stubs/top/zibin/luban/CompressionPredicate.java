// Stand-in for Luban's CompressionPredicate: decides per path whether an image is compressed at all.
package top.zibin.luban;

public interface CompressionPredicate {

    /** true: compress the image at path; false: hand it on unchanged. */
    boolean apply(String path);
}
