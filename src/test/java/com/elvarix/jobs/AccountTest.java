/*
 * Runs the account journeys end to end under Robolectric against the server AppRun provides. The
 * journeys cover app start and database upgrade, the guide, password, trial and third-party
 * sign-in, server switching, registration, the minimum profile, password reset and change,
 * upgrading a trial account, logout, forced logout on a token error, leaving the app and analytics
 * logging. The tests share state through Config and its shared preferences, so most start from
 * AppRun.home or AppRun.start to reach a known screen. They then type into fields, click views by
 * id and move to the next screen with AppRun.next. Server replies arrive later, so toast and
 * server checks go through AppRun.waitFor. The server's own view is read back with plain HTTP
 * POSTs in post and profileOnServer.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.ChangePasswordActivity;
import com.elvarix.act.CompleteUserdataActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.PersonalInfoActivity;
import com.elvarix.act.RegisterActivity;
import com.elvarix.act.ResetPasswordActivity;
import com.elvarix.act.UserGuideActivity;
import com.elvarix.config.Config;
import com.elvarix.model.db.DbVersion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import cn.jpush.android.api.JPushInterface;

/** Jobs A1-A15: the app's start, signing in and up, the profile, passwords, the session and leaving. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Feeds fresh user names and phone numbers so that repeated runs against the same server do
	 * not hit accounts made before.
	 */
	private static final Random RANDOM = new Random();

	@Test
	public void appStartTakesTheSavedServerAndUpgradesTheDatabase() throws Exception {
		// The first block checks the state after the first launch: release base URL, the release
		// version string, the medicine flag set and database version 31.
		ZionApplication app = (ZionApplication) RuntimeEnvironment.getApplication();
		assertTrue(Config.URL_USER.startsWith(Config.BASE_RELEASE));
		assertEquals("0.96.07141200-r", Config.getVersion());
		assertTrue(Config.getSP().getBoolean(Config.SP_isMedicineWriten, false));
		assertEquals(31, (int) Config.getDatabaseHelper(app).getDbVersionDao().queryForId(1).version);

		// The next start: the saved server choice, an older database and a saved device token.
		AppRun.server();
		// Rewinds the stored database version to 30, so the repeated onCreate has to upgrade it
		// back to 31.
		DbVersion old = new DbVersion();
		old.id = 1;
		old.version = 30;
		Config.getDatabaseHelper(app).getDbVersionDao().update(old);
		Config.getSP().edit().putString(Config.SP_deviceToken_tag, "saved-token").commit();
		// Calling onCreate again on the same application object replays a start. Afterwards the
		// user URL follows AppRun's server, the version ends in -local and the saved device token
		// is still there.
		app.onCreate();
		assertTrue(Config.URL_USER.startsWith(AppRun.server().getUrl()));
		assertTrue(Config.getVersion().endsWith("-local"));
		assertEquals(31, (int) Config.getDatabaseHelper(app).getDbVersionDao().queryForId(1).version);
		assertEquals("saved-token", Config.getSP().getString(Config.SP_deviceToken_tag, null));
	}

	@Test
	public void guidePagesBySwipesAndLeadsToLogin() throws Exception {
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		ViewFlipper flipper = guide.findViewById(R.id.welcome_flipper);
		// Five left flings from x 400 to 250 at velocity -900 stop at child 3, so paging does not
		// run past the last page however many swipes follow.
		for (int i = 0; i < 5; i++) {
			guide.onFling(touch(MotionEvent.ACTION_DOWN, 400), touch(MotionEvent.ACTION_UP, 250), -900, 0);
		}
		assertEquals(3, flipper.getDisplayedChild());
		// A 50 px rightward move at velocity 100 leaves the page as it is, while 150 px at 900
		// goes back one page to child 2.
		guide.onFling(touch(MotionEvent.ACTION_DOWN, 250), touch(MotionEvent.ACTION_UP, 300), 100, 0);
		assertEquals(3, flipper.getDisplayedChild());
		guide.onFling(touch(MotionEvent.ACTION_DOWN, 250), touch(MotionEvent.ACTION_UP, 400), 900, 0);
		assertEquals(2, flipper.getDisplayedChild());
		// Clicking the last page's view opens Login, finishes the guide and stores 31 under
		// SP_version_tag.
		flipper.getChildAt(3).performClick();
		AppRun.next(guide, LoginActivity.class);
		assertTrue(guide.isFinishing());
		assertEquals(31, Config.getSP().getInt(Config.SP_version_tag, 0));
	}

	@Test
	public void logInWithAccountAndPassword() throws Exception {
		HomeActivity home = AppRun.home();
		String user = Config.getUserName(), uid = Config.getUid();
		// logOut returns the Login screen with the previous account already filled in.
		LoginActivity login = logOut(home);
		assertEquals(user, text(login, R.id.login_account));

		// An empty account draws the field-required error and a three-letter password the
		// invalid-password error. No activity starts, so both checks happen before any request.
		type(login, R.id.login_account, "");
		type(login, R.id.login_password, "secret99");
		AppRun.click(login, R.id.login_button);
		assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.login_account)).getError());
		type(login, R.id.login_account, user);
		type(login, R.id.login_password, "abc");
		AppRun.click(login, R.id.login_button);
		assertEquals(login.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.login_password)).getError());
		assertNull(shadowOf(login).getNextStartedActivity());

		// The server's refusal shows as a toast, and the account field is enabled again afterwards
		// for another try.
		type(login, R.id.login_password, "wrong99");
		AppRun.click(login, R.id.login_button);
		AppRun.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login.findViewById(R.id.login_account).isEnabled());

		type(login, R.id.login_password, "secret99");
		AppRun.click(login, R.id.login_button);
		// A successful login restores the same uid and user type 1, the type these tests see for
		// normal accounts (trial is 2, third-party 3).
		AppRun.next(login, HomeActivity.class);
		assertEquals(uid, Config.getUid());
		assertEquals(1, Config.getUserType());
		assertEquals("Alice", Config.getUserInfo().name);
		assertTrue(Config.getSP().getBoolean(Config.SP_isLogedOn, false));
	}

	@Test
	public void trialMakesAnAccountAndAsksForTheProfile() throws Exception {
		LoginActivity login = (LoginActivity) AppRun.start();
		AppRun.click(login, R.id.login_try_button);
		// The try button is already disabled right after the click, before the profile screen
		// opens.
		assertFalse(login.findViewById(R.id.login_try_button).isEnabled());
		PersonalInfoActivity profile = AppRun.next(login, PersonalInfoActivity.class);
		// A trial account gets a trial_ name, user type 2 and a token.
		assertTrue(Config.getUserName().startsWith("trial_"));
		assertEquals(2, Config.getUserType());
		assertNotNull(Config.getToken());
		// Skipping the profile goes Home.
		AppRun.click(profile, R.id.header_right);
		AppRun.next(profile, HomeActivity.class);
	}

	@Test
	public void thirdPartySignInThroughQqWeiboAndWeChat() throws Exception {
		LoginActivity login = (LoginActivity) AppRun.start();
		// The list ends with the first platform again, so the last pass can check that a second
		// sign-in with it returns the same account. names holds the matching user-name prefixes.
		int[] buttons = {R.id.login_qq, R.id.login_sina, R.id.login_weixin, R.id.login_qq};
		String[] names = {"qq_", "sina_", "weixin_", "qq_"};
		String first = null;
		for (int i = 0; i < buttons.length; i++) {
			AppRun.click(login, buttons[i]);
			HomeActivity home = AppRun.next(login, HomeActivity.class);
			assertTrue(Config.getUserName().startsWith(names[i]));
			assertEquals(3, Config.getUserType());
			if (i == 0) {
				first = Config.getUserName();
			}
			if (i == 3) {
				assertEquals(first, Config.getUserName()); // the same QQ identity signs in to the same account
			}
			// The Me tab shows the platform's nickname and sends it to the server as the name.
			meTab(home);
			// The Me tab must show Config's third-party nickname, and the server profile's name
			// must come to equal it. For these accounts the account row reads 账号和密码 instead of
			// 修改密码.
			String nick = Config.getUserName3rd();
			assertEquals(nick, text(home, R.id.me_basic_person_info_name_tv));
			assertEquals("账号和密码", text(home, R.id.txt_me_userinfo));
			AppRun.waitFor(() -> nick.equals(str(profileOnServer(), "name")));
			// No logout after the last pass; otherwise login is replaced by the new Login screen,
			// which the next click uses.
			if (i < 3) {
				login = logOut(home);
			}
		}
	}

	@Test
	public void serverSwitchOnTheLoginScreen() throws Exception {
		HomeActivity home = AppRun.home();
		String user = Config.getUserName(), stub = AppRun.server().getUrl();
		LoginActivity login = logOut(home);
		TextView version = login.findViewById(R.id.login_version);

		// Seven taps switch to the release server and seven more to dev, and the version label's
		// suffix follows. Three taps leave the server as it was.
		tap(login, 7);
		assertTrue(Config.URL_USER.startsWith(Config.BASE_RELEASE));
		assertTrue(version.getText().toString().endsWith("-r"));
		tap(login, 7);
		assertTrue(Config.URL_USER.startsWith(Config.BASE_DEV));
		assertTrue(version.getText().toString().endsWith("-d"));
		tap(login, 3); // too few taps change nothing
		assertTrue(Config.URL_USER.startsWith(Config.BASE_DEV));

		// A long hold opens the server list; its third item asks for the address.
		login.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		// Both events carry time 0 from touch, so the hold cannot be read from their timestamps.
		// The real two-second pause is what makes the press count as long.
		Thread.sleep(2100);
		login.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
		Dialog servers = ShadowDialog.getLatestDialog();
		ListView list = servers.findViewById(R.id.dialog_select_photo_listview);
		// populateItems makes the ListView create its child views, so getChildAt(2) returns the
		// third row.
		shadowOf(list).populateItems();
		assertEquals(3, list.getCount());
		list.performItemClick(list.getChildAt(2), 2, 2);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.et_input)).setText(" " + stub + " ");
		// The address was typed with a space on each side, and the user URL is expected to start
		// with the bare address, so the input is trimmed.
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted main-thread work so the dialog dismissal and URL update happen before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(servers.isShowing());
		assertTrue(Config.URL_USER.startsWith(stub));
		assertTrue(version.getText().toString().endsWith("-local"));

		// Signing in after the switch shows the app now talks to the typed server.
		type(login, R.id.login_account, user);
		type(login, R.id.login_password, "secret99");
		AppRun.click(login, R.id.login_button);
		AppRun.next(login, HomeActivity.class);
	}

	@Test
	public void registerRefusesBadInputThenSignsUp() throws Exception {
		HomeActivity home = AppRun.home();
		String taken = Config.getUserName(), usedPhone = Config.getUserInfo().cellPhoneNumber;
		LoginActivity login = logOut(home);
		AppRun.click(login, R.id.login_register_button);
		RegisterActivity register = AppRun.next(login, RegisterActivity.class);
		View request = register.findViewById(R.id.register_request), done = register.findViewById(R.id.register_done);

		// A seven-digit number fails the local check: the field gets an error and the request
		// button stays enabled.
		type(register, R.id.register_telphone, "1380013");
		AppRun.click(register, R.id.register_request);
		assertNotNull(((EditText) register.findViewById(R.id.register_telphone)).getError());
		assertTrue(request.isEnabled());

		// A phone already bound to an account is refused by the server with a toast.
		type(register, R.id.register_telphone, usedPhone);
		AppRun.click(register, R.id.register_request);
		AppRun.waitFor(() -> "该手机号已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(request.isEnabled());

		// The code is later looked up under the bare number, and the account ends up with the bare
		// number, so the +86 prefix is removed before sending.
		String phone = phone();
		type(register, R.id.register_telphone, "+86 " + phone);
		AppRun.click(register, R.id.register_request);
		String code = AppRun.waitFor(() -> AppRun.server().lastCode(phone));
		// Picks whichever of 000000 and 111111 differs from the real code, so the code entered is
		// always wrong; if the real code is 000000, 111111 is typed.
		type(register, R.id.register_confirm_code, code.equals("000000") ? "111111" : "000000");
		// The taken name is kept for the server check that follows once the code and password
		// pass.
		type(register, R.id.register_confirm_username, taken);
		type(register, R.id.register_confirm_password, "secret99");
		AppRun.click(register, R.id.register_done);
		AppRun.waitFor(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(request.isEnabled());

		type(register, R.id.register_confirm_code, code);
		type(register, R.id.register_confirm_password, "short");
		AppRun.click(register, R.id.register_done);
		AppRun.waitFor(() -> ((EditText) register.findViewById(R.id.register_confirm_password)).getError() != null);

		type(register, R.id.register_confirm_password, "secret99");
		AppRun.click(register, R.id.register_done);
		// With a valid code and password, the taken name draws a toast, and Done comes back
		// enabled.
		AppRun.waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.waitFor(done::isEnabled);

		String name = "Acct" + RANDOM.nextInt(1000000);
		type(register, R.id.register_confirm_username, name);
		// The register request finds no server: Done is offered again for a retry.
		String users = Config.URL_USER;
		// Port 1 on loopback has nothing listening, so the register request fails. The finally
		// block restores the URL even if the wait times out, and a toast other than the earlier
		// one marks that the failure was reported.
		Config.URL_USER = "http://127.0.0.1:1/a/android/user/";
		try {
			AppRun.click(register, R.id.register_done);
			AppRun.waitFor(() -> !"用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Config.URL_USER = users;
		}
		// After the failed request Done is enabled again, so the same click can retry against the
		// real server.
		assertTrue(done.isEnabled());
		AppRun.click(register, R.id.register_done);
		AppRun.next(register, PersonalInfoActivity.class);
		// The name is stored in lower case, so Acct42 becomes acct42. The phone and the registered
		// flag are saved as well.
		assertEquals(name.toLowerCase(), Config.getUserName());
		assertEquals(phone, Config.getUserInfo().cellPhoneNumber);
		assertTrue(Config.getSP().getBoolean(Config.SP_registered_tag, false));
	}

	@Test
	public void minimumProfileAfterTrial() throws Exception {
		LoginActivity login = (LoginActivity) AppRun.start();
		AppRun.click(login, R.id.login_try_button);
		PersonalInfoActivity profile = AppRun.next(login, PersonalInfoActivity.class);

		// A name of only spaces is refused, so blanks do not count as a name. Each Done click
		// reports the first missing field, in the order name, sex, birthday, diabetes type.
		type(profile, R.id.ev_real_name, "   ");
		AppRun.click(profile, R.id.bt_have_done);
		assertEquals("请输入有效的姓名", ShadowToast.getTextOfLatestToast());
		type(profile, R.id.ev_real_name, "Bob");
		AppRun.click(profile, R.id.bt_have_done);
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		CheckBox pregnancy = profile.findViewById(R.id.cb_diabete_type_renshen);
		// The pregnancy box was checked first; choosing male must clear and disable it.
		pregnancy.setChecked(true);
		AppRun.click(profile, R.id.radio_person_male);
		assertFalse(pregnancy.isChecked() || pregnancy.isEnabled());
		AppRun.click(profile, R.id.bt_have_done);
		assertEquals("请选择出生日期", ShadowToast.getTextOfLatestToast());
		AppRun.click(profile, R.id.tv_people_bothday);
		// Submitting the birthday popup with its preset writes a date into the field, which is
		// kept to compare with the server.
		PopupWindow picker = shadowOf(profile.getApplication()).getLatestPopupWindow();
		picker.getContentView().findViewById(R.id.btnSubmit).performClick();
		String birthday = text(profile, R.id.tv_people_bothday);
		AppRun.click(profile, R.id.bt_have_done);
		assertEquals("请选择糖尿病类型", ShadowToast.getTextOfLatestToast());
		// The type boxes act as one choice.
		AppRun.click(profile, R.id.cb_diabete_type_1);
		AppRun.click(profile, R.id.cb_diabete_type_qianqu);
		assertFalse(((CheckBox) profile.findViewById(R.id.cb_diabete_type_1)).isChecked());
		// The label of the chosen box is what the server should store as diabetesType.
		String type = text(profile, R.id.cb_diabete_type_qianqu);

		AppRun.click(profile, R.id.bt_have_done);
		AppRun.next(profile, HomeActivity.class);
		assertEquals("Bob", Config.getUserInfo().name);
		// Polls the server profile until it holds the chosen type and returns that profile; before
		// then the lambda returns null.
		JsonObject server = AppRun.waitFor(() -> {
			JsonObject p = profileOnServer();
			return type.equals(str(p, "diabetesType")) ? p : null;
		});
		assertEquals("Bob", str(server, "name"));
		// Male is expected to reach the server as sex "1".
		assertEquals("1", str(server, "sex"));
		assertEquals(birthday, str(server, "birthday"));
	}

	@Test
	public void resetForgottenPasswordByPhone() throws Exception {
		HomeActivity home = AppRun.home();
		String user = Config.getUserName(), phone = Config.getUserInfo().cellPhoneNumber;
		LoginActivity login = logOut(home);
		AppRun.click(login, R.id.login_forget_password);
		ResetPasswordActivity reset = AppRun.next(login, ResetPasswordActivity.class);
		ViewFlipper pages = reset.findViewById(R.id.register_flipper);
		View next = reset.findViewById(R.id.reset_password_1_next_step);

		// A number starting with 2 is refused locally, and Next stays disabled because no code has
		// been requested yet.
		type(reset, R.id.reset_password_1_telphone, "2380013800");
		AppRun.click(reset, R.id.reset_password_1_request);
		assertNotNull(((EditText) reset.findViewById(R.id.reset_password_1_telphone)).getError());
		assertFalse(next.isEnabled());

		type(reset, R.id.reset_password_1_telphone, phone);
		AppRun.click(reset, R.id.reset_password_1_request);
		String code = AppRun.waitFor(() -> AppRun.server().lastCode(phone));
		// After a code request Next is enabled, but an empty code field draws an error on the code
		// field.
		AppRun.click(reset, R.id.reset_password_1_next_step);
		assertEquals("填写您收到的确认码", ((EditText) reset.findViewById(R.id.reset_password_1_confirm_code)).getError());
		assertTrue(next.isEnabled());
		type(reset, R.id.reset_password_1_confirm_code, code.equals("000000") ? "111111" : "000000");
		AppRun.click(reset, R.id.reset_password_1_next_step);
		AppRun.waitFor(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(next.isEnabled());
		// The flipper stays on its first page after a wrong code.
		assertEquals(0, pages.getDisplayedChild());

		type(reset, R.id.reset_password_1_confirm_code, code);
		AppRun.click(reset, R.id.reset_password_1_next_step);
		AppRun.waitFor(() -> pages.getDisplayedChild() == 1);

		type(reset, R.id.reset_password_2_new_password1, "newpass1");
		// Two different new passwords draw the mismatch error on the first field; two equal
		// three-letter ones draw the length error there.
		type(reset, R.id.reset_password_2_new_password2, "newpass2");
		AppRun.click(reset, R.id.reset_password_2_done);
		assertEquals("密码输入不一致，请检查", ((EditText) reset.findViewById(R.id.reset_password_2_new_password1)).getError());
		type(reset, R.id.reset_password_2_new_password1, "abc");
		type(reset, R.id.reset_password_2_new_password2, "abc");
		AppRun.click(reset, R.id.reset_password_2_done);
		assertEquals("请输入至少6位的密码", ((EditText) reset.findViewById(R.id.reset_password_2_new_password1)).getError());
		assertTrue(reset.findViewById(R.id.reset_password_2_done).isEnabled());

		type(reset, R.id.reset_password_2_new_password1, "newpass1");
		type(reset, R.id.reset_password_2_new_password2, "newpass1");
		AppRun.click(reset, R.id.reset_password_2_done);
		// A successful reset returns to Login with a toast, and the new password signs in.
		LoginActivity again = AppRun.next(reset, LoginActivity.class);
		assertEquals("重置密码成功！", ShadowToast.getTextOfLatestToast());
		logIn(again, user, "newpass1");
	}

	@Test
	public void changePasswordFromTheMeTab() throws Exception {
		HomeActivity home = AppRun.home();
		String user = Config.getUserName();
		// For a normal account the Me tab's account row opens the change-password screen.
		ChangePasswordActivity change = openAccountRow(home, ChangePasswordActivity.class);
		EditText newPassword = change.findViewById(R.id.new_password_1);

		// Three local checks follow, all shown on the first new-password field: the two new
		// passwords differ, then they are too short, then they equal the current one.
		type(change, R.id.current_password, "secret99");
		type(change, R.id.new_password_1, "better99");
		type(change, R.id.new_password_2, "better98");
		AppRun.click(change, R.id.change_password_done);
		assertEquals("两次输入密码不一致", newPassword.getError());
		type(change, R.id.new_password_1, "abc");
		type(change, R.id.new_password_2, "abc");
		AppRun.click(change, R.id.change_password_done);
		assertEquals("请输入6位密码", newPassword.getError());
		type(change, R.id.new_password_1, "secret99");
		type(change, R.id.new_password_2, "secret99");
		AppRun.click(change, R.id.change_password_done);
		assertEquals("请输入和当前密码不同的新密码", newPassword.getError());

		// A wrong current password is refused by the server, and Done is enabled again.
		type(change, R.id.current_password, "wrong999");
		type(change, R.id.new_password_1, "better99");
		type(change, R.id.new_password_2, "better99");
		AppRun.click(change, R.id.change_password_done);
		AppRun.waitFor(() -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.waitFor(() -> change.findViewById(R.id.change_password_done).isEnabled());

		type(change, R.id.current_password, "secret99");
		AppRun.click(change, R.id.change_password_done);
		// A successful change signs the user out to Login. The old password then fails and only
		// the new one works.
		LoginActivity login = AppRun.next(change, LoginActivity.class);
		assertFalse(Config.getSP().getBoolean(Config.SP_isLogedOn, false));
		type(login, R.id.login_account, user);
		type(login, R.id.login_password, "secret99");
		AppRun.click(login, R.id.login_button);
		AppRun.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		logIn(login, user, "better99");
	}

	@Test
	public void trialAccountBecomesANormalOne() throws Exception {
		LoginActivity login = (LoginActivity) AppRun.start();
		AppRun.click(login, R.id.login_try_button);
		PersonalInfoActivity profile = AppRun.next(login, PersonalInfoActivity.class);
		AppRun.click(profile, R.id.header_right);
		HomeActivity home = AppRun.next(profile, HomeActivity.class);
		String trialName = Config.getUserName();
		// For a trial account the same row opens the screen that completes it into a normal
		// account.
		CompleteUserdataActivity complete = openAccountRow(home, CompleteUserdataActivity.class);

		type(complete, R.id.register_telphone, "12345");
		AppRun.click(complete, R.id.register_request);
		// Five digits fail the local phone check.
		assertNotNull(((EditText) complete.findViewById(R.id.register_telphone)).getError());

		String phone = phone(), name = "Acct" + RANDOM.nextInt(1000000);
		type(complete, R.id.register_telphone, phone);
		AppRun.click(complete, R.id.register_request);
		String code = AppRun.waitFor(() -> AppRun.server().lastCode(phone));
		type(complete, R.id.register_confirm_code, code);
		type(complete, R.id.register_confirm_username, name);
		type(complete, R.id.register_confirm_password, "abc");
		AppRun.click(complete, R.id.register_done);
		AppRun.waitFor(() -> ((EditText) complete.findViewById(R.id.register_confirm_password)).getError() != null);
		type(complete, R.id.register_confirm_password, "secret77");
		AppRun.click(complete, R.id.register_done);
		// Success finishes the screen and turns the account into a type 1 account under the
		// lower-cased new name.
		AppRun.waitFor(complete::isFinishing);
		assertEquals(name.toLowerCase(), Config.getUserName());
		assertEquals(1, Config.getUserType());

		// The old trial name is gone; the phone is bound (a reset code can be sent to it); the new name signs in.
		LoginActivity again = logOut(home);
		// The trial name no longer signs in with the new password.
		type(again, R.id.login_account, trialName);
		type(again, R.id.login_password, "secret77");
		AppRun.click(again, R.id.login_button);
		AppRun.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.click(again, R.id.login_forget_password);
		ResetPasswordActivity reset = AppRun.next(again, ResetPasswordActivity.class);
		type(reset, R.id.reset_password_1_telphone, phone);
		AppRun.click(reset, R.id.reset_password_1_request);
		// Waits for a reset code that differs from the registration code, which shows the phone is
		// now bound to the account.
		AppRun.waitFor(() -> AppRun.server().lastCode(phone) != null && !code.equals(AppRun.server().lastCode(phone)));
		HomeActivity back = logIn(again, name, "secret77");
		// The account row now reads 修改密码, as for any normal account.
		assertEquals("修改密码", text(meTab(back), R.id.txt_me_userinfo));
	}

	@Test
	public void logOutFromTheMeTab() throws Exception {
		HomeActivity home = AppRun.home();
		meTab(home).findViewById(R.id.me_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Logout first asks for confirmation; only the positive button signs out.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.next(home, LoginActivity.class);
		assertTrue(home.isFinishing());
		// Logout clears the token and uid, drops the logged-on flag and stops push.
		assertNull(Config.getToken());
		assertNull(Config.getUid());
		assertFalse(Config.getSP().getBoolean(Config.SP_isLogedOn, false));
		assertTrue(JPushInterface.isPushStopped(home));
		// The next start goes to Login, not Home.
		assertTrue(AppRun.start() instanceof LoginActivity);
	}

	@Test
	public void tokenErrorForcesLogout() throws Exception {
		HomeActivity home = AppRun.home();
		String user = Config.getUserName();
		// The account signs in on another device, which ends this session's token.
		JsonObject elsewhere = post("/a/android/user/", "{\"type\":61,\"content\":{\"username\":\"" + user + "\",\"password\":\"secret99\"}}");
		assertTrue(elsewhere.get("success").getAsBoolean());

		ChangePasswordActivity change = openAccountRow(home, ChangePasswordActivity.class);
		type(change, R.id.current_password, "secret99");
		type(change, R.id.new_password_1, "better99");
		type(change, R.id.new_password_2, "better99");
		// The app's next request uses the now-stale token, so it gets the logout toast and returns
		// to Login with the token cleared.
		AppRun.click(change, R.id.change_password_done);
		LoginActivity login = AppRun.next(change, LoginActivity.class);
		assertEquals("您的帐户在其他地方登录，请确保帐户安全，并重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(Config.getSP().getBoolean(Config.SP_isLogedOn, false));
		assertNull(Config.getToken());
		// The old password still works, so the change was never applied.
		logIn(login, user, "secret99"); // the password was not changed
	}

	@Test
	public void leavingTheApp() throws Exception {
		AppRun.home();
		// A second Home built through a controller lets the test drive its lifecycle to destroy.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		// The first back press only warns with a toast; the second finishes Home.
		home.onBackPressed();
		assertEquals("再按一次返回键退出医随访", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		// Destroying Home keeps the logged-on flag, so the next start goes straight Home.
		controller.pause().stop().destroy();
		// Leaving keeps the session: the next start goes straight Home.
		assertTrue(Config.getSP().getBoolean(Config.SP_isLogedOn, false));
		assertTrue(AppRun.start() instanceof HomeActivity);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// On Login a single back press finishes at once.
		login.onBackPressed();
		assertTrue(login.isFinishing());
	}

	@Test
	public void analyticsPushUpdateAndFeedbackReachTheirStandIns() throws Exception {
		AppRun.home();
		// Clears earlier log lines so the checks below see only this Home's start.
		ShadowLog.clear();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		// The update check and the resume and pause calls are checked through their log lines
		// under each tag.
		assertTrue(logged("UmengUpdateAgent", "update"));
		assertTrue(logged("MobclickAgent", "onResume HomeActivity"));
		controller.pause();
		assertTrue(logged("MobclickAgent", "onPause HomeActivity"));
		controller.resume();
		// the Me tab's feedback row calls HomeActivity.feedBack from its layout
		AppRun.click(home, R.id.home_tab_mine);
		ArrayList<View> feedback = new ArrayList<>();
		// The feedback row is found by its visible text; the click goes to the text's parent.
		home.getWindow().getDecorView().findViewsWithText(feedback, "意见反馈", View.FIND_VIEWS_WITH_TEXT);
		((View) feedback.get(0).getParent()).performClick();
		assertTrue(logged("FeedbackAgent", "startFeedbackActivity"));
		assertFalse(home.isFinishing());
		// Switches back to the data tab after the feedback check.
		AppRun.click(home, R.id.home_tab_data);
	}

	// ---- helpers

	private static boolean logged(String tag, String text) {
		// True when any message under the tag contains the text; a tag with no log lines gives
		// false.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static MotionEvent touch(int action, float x) {
		// Down time and event time are both 0, y is fixed at 100 and meta state 0, so events
		// differ only by action and x.
		return MotionEvent.obtain(0, 0, action, x, 100, 0);
	}

	private static void tap(LoginActivity login, int times) {
		// Each tap is one down and one up at x 10, with no pause between them.
		for (int i = 0; i < times; i++) {
			login.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
			login.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
		}
	}

	private static String phone() {
		// 13 followed by a zero-padded nine-digit number gives 11 digits; 4521 becomes
		// 13000004521.
		return "13" + String.format("%09d", RANDOM.nextInt(1000000000));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String str(JsonObject o, String key) {
		// Returns null for a missing key or JSON null instead of throwing, so waitFor lambdas can
		// compare it safely.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/** The Me tab's view. */
	private static View meTab(HomeActivity home) {
		// Clicking the tab first makes the Me fragment exist; it is found under the tab id written
		// as a string.
		AppRun.click(home, R.id.home_tab_mine);
		return home.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_mine)).getView();
	}

	/** The Me tab's account row: change password for a normal account, account and password otherwise. */
	private static <A extends Activity> A openAccountRow(HomeActivity home, Class<A> type) throws Exception {
		// The same row serves both account kinds; type names the activity the caller expects it to
		// open.
		meTab(home).findViewById(R.id.me_change_password_line).performClick();
		return AppRun.next(home, type);
	}

	private static LoginActivity logOut(HomeActivity home) throws Exception {
		meTab(home).findViewById(R.id.me_logout).performClick();
		// Confirms the logout dialog with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return AppRun.next(home, LoginActivity.class);
	}

	private static HomeActivity logIn(LoginActivity login, String user, String password) throws Exception {
		type(login, R.id.login_account, user);
		type(login, R.id.login_password, password);
		AppRun.click(login, R.id.login_button);
		HomeActivity home = AppRun.next(login, HomeActivity.class);
		// Checks that the typed name became the signed-in user.
		assertEquals(user, Config.getUserName());
		return home;
	}

	/** The signed-in user's profile as the server keeps it (user type 64). */
	private static JsonObject profileOnServer() throws Exception {
		// Asks the server for the profile with a type 64 request carrying the current token; the
		// profile is the reply's content object.
		JsonObject reply = post("/a/android/user/", "{\"type\":64,\"token\":\"" + Config.getToken() + "\",\"content\":{}}");
		return reply.getAsJsonObject("content");
	}

	private static JsonObject post(String path, String body) throws Exception {
		// Posts the body as UTF-8 to AppRun's server URL plus path and parses the reply as a JSON
		// object. getInputStream throws on an HTTP error status, so a failed call throws instead
		// of returning.
		HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().getUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}
