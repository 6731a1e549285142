/*
 * Keeps one locally stored user-detail record through a lazily built SQL handler, checks each
 * field before it is inserted, and builds a signed JWT from the stored record. The suspend
 * overloads run their checks and insert inside GlobalScope.async and then await, so an Exception
 * thrown there reaches the caller at the await. The checks run in a fixed order: first name, last
 * name, empty email, email format, empty phone, numeric phone, then password where there is one.
 * The first check that fails throws, with one of the resource error texts below as its message.
 */
package com.jalnolor.app.mvc.controllers.local_details_icon.service

import android.content.Context
import android.util.Base64
import com.jalnolor.app.R
import com.jalnolor.app.mvc.controllers.local_details_icon.db.LocalDetail
import com.jalnolor.app.mvc.controllers.local_details_icon.db.LocalDetailSQLHandler
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.regex.Pattern
import javax.crypto.Cipher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.jose4j.jws.AlgorithmIdentifiers
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.keys.HmacKey

class LocalDetailsIconService(context: Context) {

	// Inner Components
	private val dao by lazy { LocalDetailSQLHandler(context) }
	private val emailPattern = Pattern.compile("^[^@:]+@[^@:]+\\.[^@:]+$")
	/**
	 * At least 8 characters, with at least three of four classes: uppercase, lowercase, digit, and
	 * one of @$!%*?&. "Abcdefg1" passes (upper, lower, digit), but "abcdefg1" fails (only lower
	 * and digit).
	 */
	private val passwordPattern =
		Pattern.compile("^((?=.*[A-Z])(?=.*[a-z])(?=.*\\d)|(?=.*[a-z])(?=.*\\d)(?=.*[@\$!%*?&])|(?=.*[A-Z])(?=.*\\d)(?=.*[@\$!%*?&])|(?=.*[A-Z])(?=.*[a-z])(?=.*[@\$!%*?&])).{8,}$")
	/**
	 * Both values are read once at construction. encryptCreditCard decodes the first as a Base64
	 * X.509 public key, and getToken uses the bytes of the second as its HMAC key.
	 */
	private val ccNumberRsaPublicKey = context.getString(R.string.cc_number_rsa_public_key)
	private val jwtTokenKey = context.getString(R.string.jwt_token_key)


	// Error Texts
	private val firstNameError =
		context.getString(R.string.local_details_edit_error_dialog_firstname_error)
	private val lastNameError =
		context.getString(R.string.local_details_edit_error_dialog_lastname_error)
	private val emailAddressEmptyError =
		context.getString(R.string.local_details_edit_error_dialog_emailaddress_empty_error)
	private val emailAddressFormatError =
		context.getString(R.string.local_details_edit_error_dialog_emailaddress_format_error)
	private val phoneNumberEmptyError =
		context.getString(R.string.local_details_edit_error_dialog_phonenumber_empty_error)
	private val phoneNumberNumberError =
		context.getString(R.string.local_details_edit_error_dialog_phonenumber_number_error)
	private val passwordError =
		context.getString(R.string.local_details_edit_error_dialog_password_error)
	private val idNumberEmptyError =
		context.getString(R.string.local_details_edit_error_dialog_idnumber_empty_error)
	private val idNumberNumberError =
		context.getString(R.string.local_details_edit_error_dialog_idnumber_valid_error)
	private val ccNumberEmptyError =
		context.getString(R.string.local_details_edit_error_dialog_ccnumber_empty_error)
	private val ccNumberNotValidError =
		context.getString(R.string.local_details_edit_error_dialog_ccnumber_valid_error)
	private val ccExpirationEmptyError =
		context.getString(R.string.local_details_edit_error_dialog_ccexp_empty_error)
	private val ccExpirationNotValidError =
		context.getString(R.string.local_details_edit_error_dialog_ccexp_valid_error)

	/**
	 * Reads through the handler on every access, with no caching here, and is null when nothing is
	 * stored.
	 */
	val item: LocalDetail? get() =
		dao.item

	/**
	 * Puts the name, phone, email and password claims in a JSON payload, signs it with
	 * HMAC-SHA256, and returns the compact header.payload.signature form. Turning key validation
	 * off skips jose4j's check of the key length against the algorithm.
	 */
	fun getToken(): String {
		val localDetail = item
		if (localDetail != null) {
			val key = HmacKey(jwtTokenKey.toByteArray())
			val claims = JwtClaims()
			claims.setClaim("firstName", localDetail.firstName)
			claims.setClaim("lastName", localDetail.lastName)
			claims.setClaim("cellular", localDetail.phoneNumber)
			claims.setClaim("email", localDetail.emailAddress)
			claims.setClaim("password", localDetail.password)

			val jws = JsonWebSignature()
			jws.payload = claims.toJson()
			jws.algorithmHeaderValue = AlgorithmIdentifiers.HMAC_SHA256
			jws.key = key
			jws.setDoKeyValidation(false)

			return jws.compactSerialization
		}
		// With no stored record, this returns the four-character text "null", not a Kotlin null.
		return "null"
	}

	/**
	 * Inserts at once with no field checks. The id is 0, the password is empty, and user.id fills
	 * the seventh position, the slot the eight-argument overload gives idNumber.
	 */
	fun addItem(user: UserAppendix) {
		val newLocalDetail = LocalDetail(
			0,
			user.name,
			user.last_name,
			user.email,
			user.phone,
			"",
			user.id,
			user.marketingConsent
		)

		dao.insertItem(newLocalDetail)
	}

	/**
	 * Inserts the record as given, with no checks, and returns the same instance.
	 */
	fun addItemSync(localDetail: LocalDetail): LocalDetail {
		dao.insertItem(localDetail)
		return localDetail
	}

	/**
	 * Both branches call the eight-argument overload with an empty idNumber, so the incoming
	 * idNumber is never stored. An empty password goes through as empty, and that overload accepts
	 * it.
	 */
	suspend fun addItem(localDetail: LocalDetail): LocalDetail {

		return if (localDetail.password.isNotEmpty())
			addItem(
				localDetail.id,
				localDetail.firstName,
				localDetail.lastName,
				localDetail.emailAddress,
				localDetail.phoneNumber,
				localDetail.password,
				"",
				localDetail.marketingConsent
			)
		else
			addItem(
				localDetail.id,
				localDetail.firstName,
				localDetail.lastName,
				localDetail.emailAddress,
				localDetail.phoneNumber,
				"",
				"",
				localDetail.marketingConsent
			)
	}

	suspend fun addItem(
		id: Int,
		firstName: String,
		lastName: String,
		emailAddress: String,
		phoneNumber: String
	): LocalDetail {
		return GlobalScope.async {
			if (firstName == "") throw Exception(firstNameError)
			if (lastName == "") throw Exception(lastNameError)
			if (emailAddress == "") throw Exception(emailAddressEmptyError)
			if (!emailPattern.matcher(emailAddress).matches()) throw Exception(
				emailAddressFormatError
			)
			if (phoneNumber == "") throw Exception(phoneNumberEmptyError) else {
				// toLongOrNull rejects any non-numeric text and any value beyond the Long range:
				// "0501234567" passes, but "050-123" fails.
				if (phoneNumber.toLongOrNull() == null) throw Exception(
					phoneNumberNumberError
				)
			}

			val newLocalDetail =
				LocalDetail(id, firstName, lastName, emailAddress, phoneNumber)
			dao.insertItem(newLocalDetail)

			newLocalDetail
		}.await()
	}

	/**
	 * Runs the same checks as the suspend overloads, but on the caller's thread, and stores an
	 * empty password and idNumber.
	 */
	fun addItemSync(
		id: Int,
		firstName: String,
		lastName: String,
		emailAddress: String,
		phoneNumber: String,
		marketingConsent: Boolean
	) {
		if (firstName == "") throw Exception(firstNameError)
		if (lastName == "") throw Exception(lastNameError)
		if (emailAddress == "") throw Exception(emailAddressEmptyError)
		if (!emailPattern.matcher(emailAddress).matches()) throw Exception(
			emailAddressFormatError
		)
		if (phoneNumber == "") throw Exception(phoneNumberEmptyError) else {
			if (phoneNumber.toLongOrNull() == null) throw Exception(
				phoneNumberNumberError
			)
		}

		val newLocalDetail =
			LocalDetail(
				id,
				firstName,
				lastName,
				emailAddress,
				phoneNumber,
				"",
				"",
				marketingConsent
			)
		dao.insertItem(newLocalDetail)
	}

	suspend fun addItem(
		id: Int,
		firstName: String,
		lastName: String,
		emailAddress: String,
		phoneNumber: String,
		password: String
	): LocalDetail {
		return GlobalScope.async {
			if (firstName == "") throw Exception(firstNameError)
			if (lastName == "") throw Exception(lastNameError)
			if (emailAddress == "") throw Exception(emailAddressEmptyError)
			if (!emailPattern.matcher(emailAddress).matches()) throw Exception(
				emailAddressFormatError
			)
			if (phoneNumber == "") throw Exception(phoneNumberEmptyError) else {
				if (phoneNumber.toLongOrNull() == null) throw Exception(
					phoneNumberNumberError
				)
			}
			// Here a password is required: empty, shorter than 8 characters, or fewer than three
			// character classes all throw passwordError.
			if (password.isEmpty() || password.length < 8 || !passwordPattern.matcher(password)
					.matches()
			) throw Exception(passwordError)

			val newLocalDetail =
				LocalDetail(id, firstName, lastName, emailAddress, phoneNumber, password)
			dao.insertItem(newLocalDetail)
			newLocalDetail
		}.await()
	}

	suspend fun addItem(
		id: Int,
		firstName: String,
		lastName: String,
		emailAddress: String,
		phoneNumber: String,
		password: String,
		idNumber: String,
		marketingConsent: Boolean
	): LocalDetail {
		return GlobalScope.async {

			// idNumber and marketingConsent are stored without any checks.
			if (firstName == "") throw Exception(firstNameError)
			if (lastName == "") throw Exception(lastNameError)
			if (emailAddress == "") throw Exception(emailAddressEmptyError)
			if (!emailPattern.matcher(emailAddress).matches()) throw Exception(
				emailAddressFormatError
			)
			if (phoneNumber == "") throw Exception(phoneNumberEmptyError) else {
				if (phoneNumber.toLongOrNull() == null) throw Exception(
					phoneNumberNumberError
				)
			}
			// An empty password means none is stored; any other goes by the same rule as above.
			if (password.isNotEmpty() && (password.length < 8 || !passwordPattern.matcher(password)
					.matches())
			) throw Exception(passwordError)

			val newLocalDetail =
				LocalDetail(
					id,
					firstName,
					lastName,
					emailAddress,
					phoneNumber,
					password,
					idNumber,
					marketingConsent
				)
			dao.insertItem(newLocalDetail)
			newLocalDetail
		}.await()
	}

	fun deleteItem() {
		// Removes the stored record, so item is null afterwards.
		dao.clear()
	}

	/**
	 * Encrypts with RSA and PKCS#1 v1.5 padding, whose random padding gives a different ciphertext
	 * on each call for the same number. The plaintext can be at most the key size in bytes minus
	 * 11, for example 245 bytes with a 2048-bit key. The result is Base64 text with no line
	 * breaks.
	 */
	private fun encryptCreditCard(ccNumber: String): String {
		val byteKey = Base64.decode(ccNumberRsaPublicKey, Base64.DEFAULT)
		val publicSpec = X509EncodedKeySpec(byteKey)
		val kf = KeyFactory.getInstance("RSA")
		val rsaPublicKey = kf.generatePublic(publicSpec)

		val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
		cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey)

		return Base64.encodeToString(cipher.doFinal(ccNumber.toByteArray()), Base64.NO_WRAP)
	}
}
