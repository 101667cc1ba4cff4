// Stand-in for Luban's OnCompressListener: hears the start, the result file and any failure of a compression.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
