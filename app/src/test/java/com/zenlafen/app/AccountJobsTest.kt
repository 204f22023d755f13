package com.zenlafen.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.QRPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URL

/** Register, verify, log in, forgot/reset password, log out, profile and photo. */
class AccountJobsTest : AppTest() {

    // ---- 1. Register ----------------------------------------------------------------------------

    @Test
    fun registerCreatesTheAccountAndOpensTheOtpScreenWithTheMobile() {
        // The referral code "ALEX10" must resolve to the seeded user, so the new row's referred_by
        // is Alex's id "1".
        val otpScreen = register(referral = "ALEX10")
        val jamie = user("jamie@example.com")
        assertEquals("Jamie Lee", jamie.get("full_name").asString)
        assertEquals("5550200", jamie.get("phone").asString)
        assertEquals("5550222", jamie.get("sos1").asString)
        assertEquals("1", jamie.get("referred_by").asString)
        // A fresh account stays unverified until the OTP step; the code is read from the backend
        // rather than from any message.
        assertFalse(jamie.get("verified").asBoolean)
        assertNotNull(backend.lastOtp(jamie.get("id").asString))
        // The "from" extra tells the OTP screen which flow opened it: "register" here, "login" for
        // an unverified login.
        assertEquals("register", otpScreen.intent.getStringExtra("from"))
        assertEquals("5550200", text(otpScreen, R.id.tvEmailMobile))
    }

    @Test
    fun registerChecksEachFieldThePasswordsAndTheSosNumber() {
        val screen = loginScreen()
        click(screen, R.id.tvRegister)
        // Each entry is ((field id to text) to expected message). The list must be in the order
        // the form checks its fields: the first click, with everything empty, must show
        // please_enter_name; then only the name is filled and the next click must name the email.
        val steps = listOf(
            R.id.etName to "Jamie Lee" to R.string.please_enter_name,
            R.id.etEmail to "jamie@example.com" to R.string.please_enter_email,
            R.id.etMobile to "5550200" to R.string.please_enter_mobile_number,
            R.id.etPassword to "pass1234" to R.string.please_enter_password,
            R.id.etConfirmPassword to "pass9999" to R.string.please_enter_confirm_password
        )
        // The destructuring splits the outer pair, so field.first is the view id and field.second
        // is the text typed into it.
        for ((field, message) in steps) {
            click(screen, R.id.btRegister)
            assertEquals(app.getString(message), toast())
            type(screen, field.first, field.second)
        }
        // All fields are now filled, but the confirm field holds "pass9999", so the mismatch must
        // stop the form before the SOS dialog opens.
        click(screen, R.id.btRegister)
        assertEquals(app.getString(R.string.password_mismatch), toast())
        assertNull(dialog())
        type(screen, R.id.etConfirmPassword, "pass1234")
        click(screen, R.id.btRegister)
        // Submitting the SOS dialog empty must keep it open and leave the users table with only
        // the seeded row.
        dialogClick(R.id.tvSubmit)
        assertEquals("Please enter SOS number.", toast())
        assertTrue(dialog()!!.findViewById<View>(R.id.etSos1) != null)
        assertEquals(1, backend.table("users").size)
    }

    @Test
    fun registerWithAnEmailAlreadyRegisteredShowsTheError() {
        val screen = loginScreen()
        // A duplicate email is refused by the server, not on the phone, so the error arrives as a
        // dialog and no second row appears.
        fillRegister(screen, email = "alex@example.com")
        assertEquals("Email already exists", dialogMessage())
        assertEquals(1, backend.table("users").size)
    }

    // ---- 2. Verify the account -----------------------------------------------------------------

    @Test
    fun theSentCodeVerifiesTheAccountAndOpensHomeWithTheName() {
        val otpScreen = register()
        val id = user("jamie@example.com").get("id").asString
        enterOtp(otpScreen, backend.lastOtp(id)!!)
        val home = follow(otpScreen)
        assertTrue(home is MainActivity)
        assertEquals("Jamie Lee", text(home, R.id.tvName))
        assertTrue(user("jamie@example.com").get("verified").asBoolean)
        // A verified account leaves its id in QRPrefs, which the home screen and later launches
        // depend on.
        assertEquals(id, QRPrefs.getInstance(app).id)
    }

    @Test
    fun aWrongCodeIsRefusedAndAResentCodeReplacesTheOldOne() {
        val otpScreen = register()
        val id = user("jamie@example.com").get("id").asString
        val first = backend.lastOtp(id)!!
        // This picks a code that cannot match: if the real code is "0000" the test sends "1111",
        // otherwise "0000".
        enterOtp(otpScreen, if (first == "0000") "1111" else "0000")
        assertEquals("Invalid OTP", dialogMessage())
        // A refused code must not start any activity.
        assertNull(shadowOf(otpScreen).nextStartedActivity)
        // Closes the error dialog before the resend, so the next dialog checked is a new one.
        dialogClick(R.id.tv_ok)

        click(otpScreen, R.id.tvResend)
        assertEquals("A new OTP has been sent", toast())
        val second = backend.lastOtp(id)!!
        // A resend must produce a different code, and the old code must be refused from then on.
        assertNotEquals(first, second)
        enterOtp(otpScreen, first)
        assertEquals("Invalid OTP", dialogMessage())
        dialogClick(R.id.tv_ok)
        enterOtp(otpScreen, second)
        assertTrue(follow(otpScreen) is MainActivity)
        assertTrue(user("jamie@example.com").get("verified").asBoolean)
    }

    // ---- 3. Log in ------------------------------------------------------------------------------

    @Test
    fun theSeededUserLogsInWithEmailAndSeesHomeWithThePackages() {
        val screen = loginScreen()
        logIn(screen, "alex@example.com", "secret123")
        val home = follow(screen)
        assertTrue(home is MainActivity)
        assertEquals("Alex Morgan", text(home, R.id.tvName))
        // Reads each visible row's tvTitle in rvHolidays; the packages must appear in exactly this
        // order.
        val titles = rows(home.findViewById(R.id.rvHolidays)).map { rowText(it, R.id.tvTitle) }
        assertEquals(listOf("Harbour Weekend Escape", "Maple Grove Retreat", "Seaside Family Break"), titles)
        val prefs = QRPrefs.getInstance(app)
        assertEquals("1", prefs.id)
        assertEquals(user().get("token").asString, prefs.token)
        // Guards the equality above, which would also pass if both tokens were empty.
        assertTrue(prefs.token.isNotEmpty())
    }

    @Test
    fun registerAndLogInWriteNoPasswordOrSessionTokenToTheLog() {
        register()
        val jamie = user("jamie@example.com").get("token").asString
        logIn(loginScreen(), "alex@example.com", "secret123")
        // The login JSON is also checked in the form AppUtil.ParseData2Send gives it, so an
        // encoded request body in the log fails the test too.
        val sent = AppUtil.ParseData2Send(JSONObject().put("email", "alex@example.com").put("password", "secret123").toString())
        for (secret in listOf(jamie, user().get("token").asString, sent)) {
            // ShadowLog keeps every android.util.Log call made during the test; no message may
            // contain any of the three values.
            assertTrue(ShadowLog.getLogs().none { secret in it.msg })
        }
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() {
        val screen = loginScreen()
        logIn(screen, "alex@example.com", "wrong")
        assertEquals("Invalid email/mobile or password", dialogMessage())
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(QRPrefs.getInstance(app).loggedIn())
    }

    @Test
    fun anUnverifiedAccountIsSentToTheOtpScreen() {
        // Changes the seeded row before login; this relies on user() returning the backend's own
        // row, not a copy.
        user().addProperty("verified", false)
        val screen = loginScreen()
        // Logs in with the mobile number instead of the email, to cover the second kind of login.
        logIn(screen, "5550100", "secret123")
        assertEquals("Your account is not verified. We have sent an OTP to your mobile number.", toast())
        val otpScreen = follow(screen)
        assertTrue(otpScreen is VerifyOtpActivity)
        assertEquals("login", otpScreen.intent.getStringExtra("from"))
        assertEquals("5550100", text(otpScreen, R.id.tvEmailMobile))
        // The new code is stored with purpose "login", separate from registration codes.
        assertEquals("login", backend.table("otps").last().get("purpose").asString)
        assertFalse(QRPrefs.getInstance(app).loggedIn())
    }

    @Test
    fun emptyLoginFieldsShowTheirMessages() {
        val screen = loginScreen()
        click(screen, R.id.btLogin)
        assertEquals(app.getString(R.string.please_enter_email_mobile), toast())
        type(screen, R.id.etEmailMobile, "alex@example.com")
        click(screen, R.id.btLogin)
        assertEquals(app.getString(R.string.please_enter_password), toast())
        assertNull(shadowOf(screen).nextStartedActivity)
        // Empty fields must be caught on the phone: the backend log shows no login request at all.
        assertTrue(backend.log().none { "user/login" in it })
    }

    // ---- 4. Stay logged in, log out -------------------------------------------------------------

    @Test
    fun aStoredLoginOpensHomeAndLogOutClearsIt() {
        val screen = loginScreen()
        logIn(screen, "5550100", "secret123")
        follow(screen)

        // With a stored login, the launcher finishes itself at once and forwards to home.
        val again = launch()
        assertTrue(again.isFinishing)
        val home = follow(again)
        assertTrue(home is MainActivity)
        assertEquals("Alex Morgan", text(home, R.id.tvName))

        // settle lets the logout request and its callback run before the checks.
        drawerItem(home, R.string.logout).performClick()
        settle()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginSignUpActivity::class.java.name, next.component!!.className)
        // The flag test is bitwise, since the intent carries other flags too.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(QRPrefs.getInstance(app).loggedIn())
        assertEquals("", QRPrefs.getInstance(app).id)
        // The server's token must be cleared as well as the local prefs.
        assertEquals("", user().get("token").asString)

        val relaunched = launch()
        // After logout the launcher stays open and shows its login form.
        assertFalse(relaunched.isFinishing)
        assertEquals(View.VISIBLE, relaunched.findViewById<View>(R.id.consLogin).visibility)
    }

    @Test
    fun aLogOutTheServerFailsIsShownAndKeepsTheLogin() {
        signIn()
        val home = home().get()
        // Makes the logout request answer HTTP 500, so the app must keep the session and show the
        // generic error.
        backend.fault("user/logout", 500)
        drawerItem(home, R.string.logout).performClick()
        settle()
        assertEquals(app.getString(R.string.something_went_wrong), toast())
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(QRPrefs.getInstance(app).loggedIn())
    }

    // ---- 5. Forgot password ---------------------------------------------------------------------

    @Test
    fun forgotPasswordSetsANewPasswordThatLogsIn() {
        val login = loginScreen()
        click(login, R.id.tvForgotPassword)
        val forgot = follow(login)
        type(forgot, R.id.etEmailMobile, "alex@example.com")
        click(forgot, R.id.btResetPassword)
        val otpScreen = follow(forgot)
        assertEquals("alex@example.com", text(otpScreen, R.id.tvEmailMobile))
        // The seeded user's id "1" selects the code sent for this reset.
        enterOtp(otpScreen, backend.lastOtp("1")!!)
        val reset = follow(otpScreen)
        assertTrue(reset is ResetPasswordActivity)
        type(reset, R.id.etPassword, "fresh456")
        // The confirm field differs by one character, which must be refused before any request.
        type(reset, R.id.etConfirmPassword, "fresh457")
        click(reset, R.id.btChangePassword)
        assertEquals(app.getString(R.string.password_mismatch), toast())
        type(reset, R.id.etConfirmPassword, "fresh456")
        click(reset, R.id.btChangePassword)
        // The backend row must now hold the new password.
        assertEquals("fresh456", user().get("password").asString)

        val back = follow(reset)
        assertTrue(back is LoginSignUpActivity)
        // The old password must now fail and the new one succeed on the same screen.
        logIn(back, "alex@example.com", "secret123")
        assertEquals("Invalid email/mobile or password", dialogMessage())
        dialogClick(R.id.tv_ok)
        logIn(back, "alex@example.com", "fresh456")
        assertTrue(follow(back) is MainActivity)
    }

    @Test
    fun forgotAndResetScreensCheckTheirEmptyFields() {
        val forgot = start(ForgotPasswordActivity::class.java)
        click(forgot, R.id.btResetPassword)
        assertEquals(app.getString(R.string.please_enter_email_mobile), toast())
        assertNull(shadowOf(forgot).nextStartedActivity)

        // Starts the reset screen directly with the extras the OTP step would pass, so only its
        // own checks run.
        val reset = start(ResetPasswordActivity::class.java, Intent().putExtra("data", "alex@example.com").putExtra("id", "1"))
        click(reset, R.id.btChangePassword)
        assertEquals(app.getString(R.string.please_enter_password), toast())
        type(reset, R.id.etPassword, "fresh456")
        click(reset, R.id.btChangePassword)
        assertEquals(app.getString(R.string.please_enter_confirm_password), toast())
        assertEquals("secret123", user().get("password").asString)
        // Neither empty-field case may reach the server.
        assertTrue(backend.log().none { "user/forgot_password" in it || "user/reset_password" in it })
    }

    // ---- 6. Edit profile ------------------------------------------------------------------------

    @Test
    fun editProfileShowsTheProfileAndSavesANewNameAndAddress() {
        signIn()
        val home = home()
        val edit = editProfile(home)
        assertEquals("Alex Morgan", text(edit, R.id.etName))
        assertEquals("alex@example.com", text(edit, R.id.etEmail))
        assertEquals("5550100", text(edit, R.id.etMobile))
        assertEquals("12 Harbour Road", text(edit, R.id.etAddress))

        type(edit, R.id.etName, "Alex Morgan-Reyes")
        type(edit, R.id.etAddress, "3 Quay Street")
        click(edit, R.id.btSubmit)
        assertEquals("Profile updated successfully", dialogMessage())
        assertEquals("Alex Morgan-Reyes", user().get("full_name").asString)
        assertEquals("3 Quay Street", user().get("location").asString)
        dialogClick(R.id.tv_ok)
        assertTrue(edit.isFinishing)
        // Home must pick up the new name when it returns to the front, not only when it is
        // created.
        home.pause().resume()
        assertEquals("Alex Morgan-Reyes", text(home.get(), R.id.tvName))
    }

    @Test
    fun editProfileChecksNameAndAddress() {
        signIn()
        val edit = editProfile(home())
        // A single space must count as an empty name, so the check trims before testing.
        type(edit, R.id.etName, " ")
        click(edit, R.id.btSubmit)
        assertEquals(app.getString(R.string.please_enter_name), toast())
        type(edit, R.id.etName, "Alex M")
        type(edit, R.id.etAddress, "")
        click(edit, R.id.btSubmit)
        assertEquals(app.getString(R.string.please_enter_address), toast())
        // Neither refusal may change the stored name.
        assertEquals("Alex Morgan", user().get("full_name").asString)
    }

    // ---- 7. Profile photo -----------------------------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGalleryPhotoIsUploadedAndShownOnTheProfileAndHome() {
        // NATIVE graphics mode makes PNG encoding, decoding and pixel reads real, which the colour
        // checks below need.
        signIn()
        // The permission is granted up front so the chooser does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = home()
        val edit = editProfile(home)
        val color = Color.rgb(200, 40, 40)
        val photo = File(app.cacheDir, "me.png")
        // A 48 by 32 PNG filled with one colour, so any pixel can be checked against that colour.
        photo.outputStream().use { solid(color).compress(Bitmap.CompressFormat.PNG, 100, it) }

        pickPhoto(edit, R.id.tv_choose_a_picture, Intent().setData(Uri.fromFile(photo)))
        // The uploaded name keeps the picked file's ".png" extension.
        assertTrue(user().get("image").asString.endsWith(".png"))
        val url = QRPrefs.getInstance(app).image
        assertTrue(url.endsWith(user().get("image").asString))
        // The file served at the stored image URL must be byte for byte the file that was picked,
        // so it was uploaded unchanged.
        assertTrue(photo.readBytes().contentEquals(URL(url).readBytes()))
        awaitPhoto(edit, color)
        click(edit, R.id.ivBack)
        home.pause().resume()
        awaitPhoto(home.get(), color)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCameraThumbnailIsUploadedAndShownOnTheProfile() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers MediaStoreStandIn under MediaStore.AUTHORITY so that the camera path's insert
        // into the media store lands in it.
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY)
        val edit = editProfile(home())
        val color = Color.rgb(30, 90, 200)

        // The camera answers with a thumbnail Bitmap in the "data" extra, not with a file Uri.
        pickPhoto(edit, R.id.tv_take_a_picture, Intent().putExtra("data", solid(color)))
        assertTrue(user().get("image").asString.endsWith(".jpg"))
        val bytes = URL(QRPrefs.getInstance(app).image).readBytes()
        // FF D8 is the JPEG start-of-image marker, so the thumbnail went up as a JPEG.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
        awaitPhoto(edit, color)
    }

    @Test
    fun aFileThatIsNotJpgOrPngIsRefused() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val edit = editProfile(home())
        // The file starts with a GIF header, which the app must refuse before any upload request
        // is sent.
        val file = File(app.cacheDir, "me.gif").apply { writeBytes("GIF89a".toByteArray()) }
        pickPhoto(edit, R.id.tv_choose_a_picture, Intent().setData(Uri.fromFile(file)))
        assertEquals(app.getString(R.string.image_type_validation), toast())
        assertEquals("", user().get("image").asString)
        assertTrue(backend.log().none { "user/image" in it })
    }

    // ---- helpers --------------------------------------------------------------------------------

    private fun loginScreen() = start(LoginSignUpActivity::class.java)

    /** Starts the launcher named in the manifest, as tapping the app's icon does. */
    private fun launch(): Activity {
        // Throws if the manifest declares no launcher activity for the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    private fun logIn(screen: Activity, login: String, password: String) {
        type(screen, R.id.etEmailMobile, login)
        type(screen, R.id.etLoginPassword, password)
        click(screen, R.id.btLogin)
    }

    /**
     * Each call first taps tvRegister to switch the screen to the register form; referral defaults
     * to empty.
     */
    private fun fillRegister(screen: Activity, email: String = "jamie@example.com", referral: String = "") {
        click(screen, R.id.tvRegister)
        type(screen, R.id.etName, "Jamie Lee")
        type(screen, R.id.etEmail, email)
        type(screen, R.id.etMobile, "5550200")
        type(screen, R.id.etPassword, "pass1234")
        type(screen, R.id.etConfirmPassword, "pass1234")
        type(screen, R.id.etRefferral, referral)
        click(screen, R.id.btRegister)
    }

    /** Registers Jamie Lee through the form and the SOS dialog; returns the OTP screen. */
    private fun register(referral: String = ""): Activity {
        val screen = loginScreen()
        fillRegister(screen, referral = referral)
        // Sets the SOS number straight on the dialog's field, because that field is not on the
        // activity's layout.
        dialog()!!.findViewById<EditText>(R.id.etSos1).setText("5550222")
        dialogClick(R.id.tvSubmit)
        // Fails early if registration did not lead to the OTP screen.
        return follow(screen).also { assertTrue(it is VerifyOtpActivity) }
    }

    private fun enterOtp(screen: Activity, code: String) {
        type(screen, R.id.etOtp, code)
        click(screen, R.id.btVerify)
    }

    /** Home, kept as a controller so the test can bring it back to the front. */
    private fun home(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }

    private fun editProfile(home: ActivityController<MainActivity>): Activity {
        click(home.get(), R.id.tvEditProfile)
        // The same check as register, for the edit screen.
        return follow(home.get()).also { assertTrue(it is EditProfileActivity) }
    }

    /** Taps the photo's edit icon, then camera or gallery, and hands back the host's result. */
    private fun pickPhoto(edit: Activity, source: Int, result: Intent) {
        // ivEdit opens the chooser dialog, and the dialog tap starts the camera or gallery request
        // that receiveResult then answers with RESULT_OK.
        click(edit, R.id.ivEdit)
        dialogClick(source)
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivity, Activity.RESULT_OK, result)
        // Lets the upload and the profile refresh run before the caller checks them.
        settle()
    }

    private fun solid(color: Int): Bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Waits for Glide to put a picture of about the given colour into the screen's ivProfile. */
    private fun awaitPhoto(screen: Activity, color: Int) {
        val view = screen.findViewById<ImageView>(R.id.ivProfile)
        // Compares the red, green and blue channels, at shifts 16, 8 and 0, and ignores alpha;
        // each must be within 11. For rgb(200, 40, 40), a pixel of rgb(205, 38, 44) passes and
        // rgb(215, 40, 40) does not. The margin absorbs JPEG loss and scaling.
        fun near(c: Int) = listOf(16, 8, 0).all { Math.abs((c shr it and 255) - (color shr it and 255)) < 12 }
        // Samples the centre pixel and polls until the drawable is a bitmap of about the right
        // colour, since Glide loads off the main thread.
        waitFor("the photo") { (view.drawable as? BitmapDrawable)?.bitmap?.let { near(it.getPixel(it.width / 2, it.height / 2)) } == true }
    }

    /**
     * The host's media store, for the camera path: keeps each inserted image in a file and names
     * it as the platform's MediaProvider does (display name plus the MIME type's extension). The
     * bytes go through the shadow resolver's streams, because Robolectric's file descriptors need
     * java.io opened to them on JDK 17.
     */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * Display names in insert order; item n in a Uri maps to names[n - 1].
         */
        private val names = mutableListOf<String>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Appends ".jpg" to the caller's display name, so "IMG_1" is stored as "IMG_1.jpg",
            // the first insert gets Uri …/1 and its bytes go to cache file media_1.
            names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".jpg"
            val item = Uri.withAppendedPath(uri, names.size.toString())
            val file = File(context!!.cacheDir, "media_${names.size}")
            // Write and read streams for the item are wired to the same cache file, so what the
            // camera path writes can be read back.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { file.outputStream() }
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { file.inputStream() }
            return item
        }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[uri.lastPathSegment!!.toInt() - 1])) }
        /**
         * Every item reports JPEG, whatever was written.
         */
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Update and delete report one row changed without touching anything.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 1
    }
}
