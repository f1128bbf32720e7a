/*
 * Stores byte and text payloads in files encrypted with AES-GCM under a key hashed from device
 * build fields, and reads them back. Writers go through encryptToFile, which puts a one-byte
 * marker in front of the IV-plus-ciphertext blob from aesGcmEncrypt. Readers go through
 * decryptFromFile, which decrypts only files that start with that marker and returns any other
 * file's bytes unchanged. Both directions derive the key again on each call, so no key state is
 * held between calls.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * 安全存储管理器
 * 使用设备特定密钥加密存储敏感数据
 */
object SecureStorage {
    
    private const val GCM_TAG_LENGTH = 128
    /**
     * Single marker byte written first in every encrypted file; decryptFromFile compares only its
     * first element.
     */
    private val MAGIC_BYTES = byteArrayOf(0x02)
    
    /**
     * 从文件解密并读取数据
     */
    fun decryptFromFile(f: File, ctx: Context): ByteArray? {
        val raw = try { 
            // Any read failure, including a missing file, yields null rather than throwing.
            FileInputStream(f).use { it.readBytes() } 
        } catch (_: Throwable) { 
            return null 
        }
        if (raw.isEmpty()) return null
        
        if (raw[0] == MAGIC_BYTES[0]) {
            // A file holding only the marker has no payload; a marker plus fewer than 12 bytes
            // still reaches aesGcmDecrypt, which rejects it.
            if (raw.size < 2) return null
            // 跳过 1 字节标记头
            val enc = raw.copyOfRange(1, raw.size)
            val key = getDeviceKey(ctx)
            return aesGcmDecrypt(enc, key)
        }
        // Files without the marker are treated as plain content and returned as read.
        return raw
    }
    
    fun decryptTextFromFile(f: File, ctx: Context): String? {
        return decryptFromFile(f, ctx)?.toString(Charsets.UTF_8)
    }
    
    /**
     * 加密数据并写入文件
     */
    fun encryptTextToFile(f: File, text: String, ctx: Context) {
        encryptToFile(f, text.toByteArray(Charsets.UTF_8), ctx)
    }
    
    fun encryptToFile(f: File, data: ByteArray, ctx: Context) {
        val key = getDeviceKey(ctx)
        // On encryption failure nothing is written, so any existing file keeps its old contents.
        val enc = aesGcmEncrypt(data, key) ?: return
        // Layout on disk is marker, 12-byte IV, ciphertext, 16-byte tag; a 5-byte input gives 1 +
        // 12 + 5 + 16 = 34 bytes.
        val marked = ByteArray(1 + enc.size)
        marked[0] = MAGIC_BYTES[0]
        System.arraycopy(enc, 0, marked, 1, enc.size)
        f.parentFile?.mkdirs()
        // FileOutputStream truncates, so the previous contents are replaced in full.
        FileOutputStream(f).use { it.write(marked) }
    }
    
    /**
     * 获取基于设备硬件信息的加密密钥
     */
    fun getDeviceKey(ctx: Context): ByteArray {
        // Key input is the concatenation of three build strings, so it is the same on every call
        // on one device and differs if any of them differ.
        val id = (Build.SERIAL + Build.BOARD + Build.MANUFACTURER).toByteArray(Charset.forName("UTF-8"))
        return try {
            val md = java.security.MessageDigest.getInstance("SHA-256")
            // SHA-256 yields 32 bytes, which SecretKeySpec then uses as an AES-256 key.
            md.digest(id)
        } catch (_: Exception) { 
            // On digest failure the raw identifier bytes become the key; a length other than 16,
            // 24 or 32 then makes both AES functions return null.
            id 
        }
    }
    
    /**
     * AES-GCM 解密
     */
    fun aesGcmDecrypt(data: ByteArray, key: ByteArray): ByteArray? {
        return try {
            // Input is the 12-byte IV followed by ciphertext and tag; a wrong key, altered bytes
            // or a missing tag make doFinal throw, which returns null.
            if (data.size < 12) return null
            val iv = ByteArray(12)
            System.arraycopy(data, 0, iv, 0, 12)
            val enc = ByteArray(data.size - 12)
            System.arraycopy(data, 12, enc, 0, enc.size)
            
            val keyObj = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, keyObj, spec)
            cipher.doFinal(enc)
        } catch (_: Exception) { 
            null 
        }
    }
    
    /**
     * AES-GCM 加密
     */
    fun aesGcmEncrypt(data: ByteArray, key: ByteArray): ByteArray? {
        return try {
            val iv = ByteArray(12)
            // A fresh random IV is made for each call and stored in front of the output, so
            // decryption can recover it.
            SecureRandom().nextBytes(iv)
            
            val keyObj = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.ENCRYPT_MODE, keyObj, spec)
            val enc = cipher.doFinal(data)
            
            val out = ByteArray(12 + enc.size)
            System.arraycopy(iv, 0, out, 0, 12)
            System.arraycopy(enc, 0, out, 12, enc.size)
            out
        } catch (_: Exception) { 
            null 
        }
    }
}
