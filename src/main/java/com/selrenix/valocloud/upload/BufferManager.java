package com.selrenix.valocloud.upload;

import java.util.ArrayList;

/**
 *  класс обеспечивает выдачу блоков памяти для чтения блоков из файла
 *  три типа блоков: 1M, 2M, 4M
 *  реализация в виде singleton
 */
public class BufferManager {

    private final int SIZE_SMALL = 1024*1024;       // нормальный
    private final int SIZE_NORMAL = 2*1024*1024;    // большой
    private final int SIZE_BIG = 4*1024*1024;       // очень большой

    private ArrayList<byte[]> buffers;
    private ArrayList<Boolean> bufStatus;           // Статус блока. true - используется, false - свободен

    private static BufferManager instance = null;

    /**
     * Created on the first call. Buffers are never removed from the lists, so they stay allocated
     * for the life of the instance.
     */
    public static  BufferManager getInstance() {
        if (instance == null) {
            instance = new BufferManager();
        }
        return instance;
    }

    private BufferManager() {
        buffers = new ArrayList<byte[]>();
        bufStatus = new ArrayList<Boolean>();
    }

    // возвращает ссылку на свободный блок нужного размера
    public byte[] getBuffer(int size) {
        if (buffers.size() > 0) {
            for (int i=0; i < buffers.size(); i++) {
                byte[] buf = buffers.get(i);
                // First fit: a free buffer larger than requested may be returned, e.g. a 1 MB
                // request can get a 4 MB array. Callers must track their own length, not
                // buf.length.
                if ((bufStatus.get(i) == false) && (buf.length >= size)) {
                    // помечаем что блок используется
                    bufStatus.set(i, true);
                    return buf;
                }
            }
        }
        return createBuffer(size);
    }
    // освобождает буфер
    public void freeBuffer(byte[] buf) {
        // indexOf compares references, so only arrays handed out by getBuffer are freed; anything
        // else is ignored.
        int n = buffers.indexOf(buf);
        if (n >= 0) {
            bufStatus.set(n, false);
        }
    }

    /**
     * Size is rounded up to 1, 2 or 4 MB (1.5 MB gets 2 MB), and the new buffer is registered as
     * in use. Above 4 MB the result is null.
     */
    private byte[] createBuffer(int size) {
        if (size <= SIZE_SMALL) {
            byte[] b = new byte[SIZE_SMALL];
            buffers.add(b);
            bufStatus.add(true);
            return b;
        }
        if (size <= SIZE_NORMAL) {
            byte[] b = new byte[SIZE_NORMAL];
            buffers.add(b);
            bufStatus.add(true);
            return b;
        }
        if (size <= SIZE_BIG) {
            byte[] b = new byte[SIZE_BIG];
            buffers.add(b);
            bufStatus.add(true);
            return b;
        }
        return null;      // не можем обеспечить заданный размер
    }

}
