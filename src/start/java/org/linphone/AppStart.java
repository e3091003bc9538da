package org.linphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric (the host) through LinphoneLauncherActivity and prints the
 * screen it reaches. -Dsteps="step;step;..." then acts as a user, printing the screen after each:
 * tap:LABEL (a button's text, a dialog button or an id name), type:ID=TEXT ($SMS is the code of the
 * last SMS), select:ID=ITEM, net:wifi|mobile|none, launch (close the app and start it again),
 * call:NUMBER[=SECONDS] (a call arrives; missed without seconds), chat:NUMBER=TEXT (a message arrives).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Device device = new Device();
		device.launch();
		device.idle(1500);
		System.out.println("== started\n" + device.screen());
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isEmpty()) {
				continue;
			}
			String verb = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
			String arg = step.substring(Math.min(step.length(), verb.length() + 1));
			String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
			String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
			switch (verb) {
			case "tap":
				device.tap(arg);
				break;
			case "type":
				device.type(key, value.equals("$SMS") ? Device.smsCode("") : value);
				break;
			case "select":
				device.select(key, value);
				break;
			case "net":
				device.network(arg);
				break;
			case "launch":
				device.closeApp();
				device.launch();
				break;
			case "call":
				LinphoneManager.getLc().receiveCall("sip:" + key + "@voip.example", value != null, value == null ? 0 : Integer.parseInt(value));
				break;
			case "chat":
				device.chat("sip:" + key + "@voip.example", value);
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
			}
			device.idle(2500);
			System.out.println("== after " + step + "\n" + device.screen());
		}
		device.shutdown();
	}
}
