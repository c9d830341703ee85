/*
 * Copies, moves, deletes or measures a file or directory tree in two passes. runStat walks the
 * source once and builds a tree of nodes that pair each source path with its destination path,
 * adding up file and directory counts and sizes as it goes. runOp then walks that tree to copy,
 * delete, or copy and then delete. The counters live in the outer object and are shared by every
 * node; each step posts a throttled status event. cancel sets a shared flag that nodes check
 * before each step, throwing to unwind the walk.
 */
package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOp {

    /**
     * Each directory counts as this many bytes in totals and progress, so 2 directories plus files
     * of 1000 bytes give a total size of 1000 + 2 * 4096 = 9192.
     */
    public static final int EMPTY_DIR_SIZE = 4096;

    /**
     * Event signature to be used with EV handlers
     */
    public static final String EV_FILE_COPY_STATUS_UPDATE = "eventFileCopyStatuUpdate";
    public enum TYPE {
        STAT,
        COPY,
        MOVE,
        DELETE
    }
    /**
     * CALCULATING is set by runStat and COPY or DELETE by the runOp phases. REVERT means a copy
     * was canceled with undo, and CANCELED_DIRTY means changes may remain on disk.
     */
    public enum STATE {
        CALCULATING,
        COPY,
        DELETE,
        DONE,
        REVERT,
        CANCELED,
        CANCELED_DIRTY
    }
    /**
     * Reads back the six-element array that reportProgress posts, in this order: operation, state,
     * total count, processed count, total size, processed size.
     */
    public static class EventData {

        public Object[] data;
        public FileOp fileOp;

        public STATE state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;
        public boolean stateChanged;

        public EventData(Object[] eventData) {
            decode(eventData);
        }

        /**
         * Reusing one instance across events makes stateChanged report whether the state differs
         * from the previous decode; on the first decode it is compared with null. A short array or
         * a wrong element type returns false, leaving any fields already set.
         */
        public boolean decode(Object[] eventData) {
            try {
                data = eventData;
                fileOp = (FileOp) eventData[0];
                STATE newState = (STATE) eventData[1];
                stateChanged = state != newState;
                state = newState;
                totalFiles = (int) eventData[2];
                filesCopied = (int) eventData[3];
                totalSize = (long) eventData[4];
                sizeProcessed = (long) eventData[5];
            }catch (Throwable e) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }

    protected File mRootSrc;
    protected File mRootDst;
    protected TYPE mType;

    protected FileTreeNode mRoot;

    protected STATE mState;

    protected int mTotalFilesCount = 0;
    protected int mTotalDirsCount = 0;
    protected int mFilesProcessed = 0;
    protected int mDirsProcessed = 0;
    protected long mTotalFilesSize = 0;
    protected long mFileSizeProcessed = 0;

    protected AtomicBoolean mCanceled = new AtomicBoolean(false);
    /**
     * When set, checkCanceled throws only for a node whose parent equals mRoot. During runOp those
     * are the root's direct children. While runStat is still building the tree, mRoot is null, so
     * only the root node matches.
     */
    protected boolean mCancelTopLevelOnly = false;

    /**
     * Returns null when the source does not exist; the destination is not checked here.
     */
    public static FileOp createCopy(File src, File dst) {
        if(!src.exists()) {
            return null;
        }

        return new FileOp(src, dst, TYPE.COPY);
    }

    public static FileOp createDelete(File src) {
        if(!src.exists()) {
            return null;
        }

        return new FileOp(src, null, TYPE.DELETE);
    }

    public static FileOp createMove(File src, File dst) {
        if(!src.exists()) {
            return null;
        }

        return new FileOp(src, dst, TYPE.MOVE);
    }

    public static FileOp createStat(File src) {
        if(!src.exists()) {
            return null;
        }

        return new FileOp(src, null, TYPE.STAT);
    }

    protected FileOp(File src, File dst, TYPE type) {
        mRootSrc = src;
        mRootDst = dst;
        mType = type;
    }

    private void resetProgress() {
        mFilesProcessed = 0;
        mDirsProcessed = 0;
        mFileSizeProcessed = 0;
    }

    /**
     * Processed counters are zeroed before the state switch. Returns false when the operation is
     * already done, canceled or reverting. For example, cancel(true) during COPY leaves REVERT,
     * which runOp acts on once the copy unwinds.
     */
    public synchronized boolean cancel(boolean undo) {
        mCanceled.set(true);

        resetProgress();

        // Canceling before runStat or runOp has set any state.
        if (mState == null) {
            mState = STATE.CANCELED;
            return true;
        }

        switch (mState) {
            case CALCULATING:
                mState = STATE.CANCELED;
                break;
            case COPY:
                if(undo) {
                    mState = STATE.REVERT;
                }else {
                    mState = STATE.CANCELED_DIRTY;
                }
                break;
            case DELETE:
                /**
                 * Delete cannot be undone...
                 */
                mState = STATE.CANCELED_DIRTY;
                break;
            case DONE:
            case CANCELED:
            case REVERT:
            case CANCELED_DIRTY:
                return false;
        }
        return true;
    }

    public final int getCountProcessed() {
        return mFilesProcessed + mDirsProcessed;
    }

    public final long getSizeProcessed() {
        // With 3 directories done and 500 file bytes copied, this gives 500 + 3 * 4096 = 12788.
        return mFileSizeProcessed + (mDirsProcessed * EMPTY_DIR_SIZE);
    }

    public synchronized STATE getState() {
        return mState;
    }

    public final int getTotalCount() {
        return mTotalFilesCount + mTotalDirsCount;
    }
    public final long getTotalSrcSize() {
        return mTotalFilesSize + (mTotalDirsCount * EMPTY_DIR_SIZE);
    }

    public TYPE getType() {
        return mType;
    }

    public synchronized boolean isCanceled() {
        return mCanceled.get();
    }

    /**
     * An event is dropped when the state matches the last posted one and at most 100 ms have
     * passed, so listeners may not see every count. A change of state is always posted.
     */
    final protected void reportProgress(int totalCount, int countProcessed, long srcSize, long sizeProcessed) {
        final long current = System.currentTimeMillis();
        final STATE state = mState;
        // throttle updates unless the state changed
        if (lastReportedState == state && current - lastReportTime <= 100) {
            return;
        }

        lastReportTime = current;
        lastReportedState = state;

        EV.post(EV_FILE_COPY_STATUS_UPDATE, new Object[]{this, state, totalCount, countProcessed, srcSize, sizeProcessed});
    }

    long lastReportTime = 0;
    STATE lastReportedState = null;

    /**
     * Needs the tree from a successful runStat. A move runs copy and then delete over the same
     * tree. Any exception, including the one thrown on cancel, makes the result false.
     */
    public boolean runOp() {
        if(mType == TYPE.STAT || mRoot == null) {
            return false;
        }

        boolean ret = false;

        try {
            if (mType == TYPE.COPY || mType == TYPE.MOVE) {
                setState(STATE.COPY);
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);

                // Progress restarts at zero for each phase, because the delete pass counts the
                // same entries again.
                resetProgress();
                mRoot.copy();
            }

            if(mType == TYPE.MOVE || mType == TYPE.DELETE) {
                setState(STATE.DELETE);

                resetProgress();
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                mRoot.delete();
            }

            ret = true;
        }catch (Throwable e) {
            e.printStackTrace();
        }

        // REVERT can only come from cancel(true) during COPY.
        if(mState == STATE.REVERT) {
            ret = false;
            try {
                resetProgress();
                // The flag is cleared first, or the first checkCanceled in revert would throw at
                // once.
                mCanceled.set(false);
                mRoot.revert();
                setState(STATE.CANCELED);
            }catch (Throwable e) {
                // Revert stopped partway, so destination files may remain.
                setState(STATE.CANCELED_DIRTY);
            }
        }

        return ret;
    }

    /**
     * If building fails, for example on cancel, mRoot stays null and runOp returns false.
     */
    public boolean runStat() {
        boolean ret = false;
        try {
            setState(STATE.CALCULATING);
            reportProgress(0, 0, 0, 0);
            // mRoot is assigned only after the whole tree has been built and counted.
            mRoot = new FileTreeNode(null, mRootSrc, mRootDst);
            ret = true;
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setCancelTopLevelOnly(boolean value) {
        mCancelTopLevelOnly = value;
    }

    protected synchronized void setState(STATE state) {
        mState = state;
    }

    /**
     * One node per source entry. Its size is the file length, or EMPTY_DIR_SIZE for a directory.
     */
    private class FileTreeNode {

        final FileTreeNode parent;

        final File src;
        final File dst;

        final boolean isDirectory;
        FileTreeNode[] children;

        final long size;

        /**
         * These record whether the path still exists after the last copy, revert or delete step on
         * it.
         */
        boolean srcPresent;
        boolean dstPresent;

        /**
         * Builds children depth first, and each child's destination is this node's destination
         * joined with the child's name.
         */
        protected FileTreeNode(FileTreeNode parent, File src, File dst) throws IOException {
            checkCanceled();

            this.parent = parent;
            this.src = src;
            this.dst = dst;

            isDirectory = src.isDirectory();
            if (isDirectory) {
                // listFiles gives null for an unreadable directory, and the next line then throws,
                // which aborts runStat.
                File[] files = src.listFiles();
                children = new FileTreeNode[files.length];
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        File dstFile = new File(dst, file.getName());
                        children[i] = new FileTreeNode(this, file, dstFile);
                    } else {
                        File dstFile = new File(dst, file.getName());
                        children[i] = new FileTreeNode(this, file, dstFile);
                    }
                }

                // A directory is counted only after its whole subtree, so it reports totals that
                // already include its children.
                mTotalDirsCount++;
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                size = EMPTY_DIR_SIZE;
            } else {
                size = src.length();
                mTotalFilesSize += size;
                mTotalFilesCount++;
            }
        }

        private void checkCanceled() throws IOException {
            if (mCanceled.get()) {
                if (mCancelTopLevelOnly) {
                    if (parent == mRoot) {
                        throw new IOException("Canceled");
                    }
                } else {
                    throw new IOException("Canceled");
                }
            }
        }

        /**
         * An existing destination is overwritten from the start. Returns false on any read or
         * write error. Each close is wrapped separately, so a stream left null by an earlier
         * failure is skipped.
         */
        protected final boolean copyFile(File src, File dst) {
            OutputStream out = null;
            InputStream in = null;

            try {
                if (!dst.exists()) {
                    dst.createNewFile();
                }

                out = new FileOutputStream(dst);
                in = new FileInputStream(src);
                byte[] buffer = new byte[64 * 1024];
                int r = readChunk(in, buffer);
                // readChunk returns 0 or -1 only when the stream is exhausted.
                while (r > 0) {
                    out.write(buffer, 0, r);
                    r = readChunk(in, buffer);
                }

                return true;
            } catch (Throwable e) {
            } finally {
                try {
                    in.close();
                } catch (Throwable e) {

                }
                try {
                    out.flush();
                } catch (Throwable e) {

                }
                try {
                    out.close();
                } catch (Throwable e) {

                }
            }
            return false;
        }

        /**
         * A directory is created before its children and counted after them. An existing
         * destination directory is reused. Any file that fails to copy throws and ends the whole
         * operation.
         */
        public void copy() throws IOException {
            checkCanceled();
            if (isDirectory) {
                dstPresent = dst.exists();
                if (!dstPresent) {
                    dstPresent = dst.mkdir();
                }
                if (!dstPresent) {
                    throw new IOException("Unable to create: " + dst.getAbsolutePath());
                }

                for (int i = 0; i < children.length; i++) {
                    children[i].copy();
                }
                mDirsProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                dstPresent = copyFile(src, dst);
                if (!dstPresent) {
                    throw new IOException("Unable to copy: " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
                } else {
                    mFileSizeProcessed += size;
                    mFilesProcessed++;
                    reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
                }
            }
        }

        /**
         * Removes what exists at each destination path, children before their directory so it is
         * empty when deleted. Entries already missing still count as processed, so progress can
         * reach the total.
         */
        public void revert() throws IOException {
            checkCanceled();
            if (isDirectory) {
                dstPresent = dst.exists();
                if (!dstPresent) {
                    mDirsProcessed++;
                    return;
                }

                for (int i = 0; i < children.length; i++) {
                    children[i].revert();
                }
                if (deleteFile(dst)) {
                    dstPresent = false;
                    mDirsProcessed++;
                }

                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                dstPresent = dst.exists();
                if (!dstPresent) {
                    mFilesProcessed++;
                    return;
                }

                long len = dst.length();
                if(deleteFile(dst)) {
                    dstPresent = false;
                    mFilesProcessed++;
                    mFileSizeProcessed += len;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * Returns false instead of throwing; File.delete also fails on a directory that is not
         * empty.
         */
        protected final boolean deleteFile(File f) {
            try {
                return f.delete();
            }catch (Throwable e) {

            }
            return false;
        }

        /**
         * Deletes sources bottom-up. An entry that is missing or fails to delete is not counted
         * and does not throw, so the walk goes on.
         */
        public void delete() throws IOException {
            checkCanceled();
            if (isDirectory) {
                srcPresent = src.exists();
                if (!srcPresent) {
                    return;
                }

                for (int i = 0; i < children.length; i++) {
                    children[i].delete();
                }
                if (deleteFile(src)) {
                    srcPresent = false;
                    mDirsProcessed++;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                srcPresent = src.exists();
                if (!srcPresent) {
                    return;
                }

                long len = src.length();
                if(deleteFile(src)) {
                    srcPresent = false;
                    mFilesProcessed++;
                    mFileSizeProcessed += len;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        // fills the buffer as far as the stream allows
        protected int readChunk(InputStream is, byte[] buffer) throws IOException {
            // A first read of 0 or -1 is returned as is. Otherwise reads continue into the rest of
            // the buffer until it is full or the stream ends. For example, reads of 40000 and then
            // 25536 bytes fill 65536 and return that, while 40000 followed by end of stream
            // returns 40000.
            int total = 0;
            int len = buffer.length;
            int ret = is.read(buffer);
            if(ret <= 0) {
                return ret;
            }
            while(ret > 0 && len > 0) {
                total += ret;
                len -= ret;
                ret = is.read(buffer, total, len);
            }

            return total;
        }
    }
}
