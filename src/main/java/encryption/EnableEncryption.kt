/*
 * Holds an optional RSA public key as a j_2 variant, printed as Enable.
 */
package encryption

import com.google.android.gms.internal.mlkit_vision_common.j_2

data class EnableEncryption(val rsaPublicKey: String?) : j_2() {
    override fun toString(): String = "Enable(rsaPublicKey=$rsaPublicKey)"
}
