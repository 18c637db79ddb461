/*
 * GAME SERVER STAND-IN for the Darkfire RPG desktop client.
 *
 * The game's server is a host that is not rebuilt. This is a plain stand-in, on the JDK alone,
 * that speaks the client's protocol on 127.0.0.1 port 12057 so that every job of the client can
 * run here. Frames and payloads follow the client's own reading and writing code; the answers are
 * computed from what the client sent and from the small world kept here.
 *
 * Run: java stubs/GameServerStandIn.java [data folder, default stubs/data]
 * Accounts and characters are kept in accounts.txt in the data folder. Every command received is
 * printed as a line "recv NAME ..." on standard output.
 */

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GameServerStandIn {
	static final int PORT = 12057;

	// commands from the client (CommandToServerId)
	static final String[] CLIENT_COMMANDS = {"JOIN_GAME", "REPLY", "MOVE_ONCE", "MOVE_START", "MOVE_STOP",
			"USERCOMMAND", "GET", "DROP", "EXAMINE", "EAT", "DRINK", "READ", "ENTER", "EQUIP", "UNEQUIP",
			"LOGIN_ACCOUNT", "INVOKE_ONCE", "ALLOCATE_STATS", "SLEEP", "INVOKE_START", "INVOKE_STOP", "TURN",
			"DIALOG_SELECT", "KEEP_ALIVE", "USE_RUNE", "REQUEST_IMAGE", "GET_ALL", "APPLY_ANY_EXIT_LEVER",
			"PROFILE_DELETE"};
	static final int FIRST_CLIENT_COMMAND = 52;

	// commands to the client (CommandFromServerId)
	static final int MAP = 1, MESSAGE = 2, QUERY = 3, ITEMS = 4, STATS = 5, SKILL = 6, FACES_UPDATE = 7,
			DEATH = 8, DIALOG_START = 9, DIALOG_CLOSE = 10, SENDING_IMAGE = 11, QUEST = 12, EXAMINE = 13,
			AUTH_CHALLENGE = 14, PROFILE_SELECT = 15;

	// query types (QueryTypeId)
	static final int Q_TEXT = 0, Q_LOGIN = 1, Q_WRONG_PWD = 2, Q_YES_NO = 3, Q_CREATE_CHAR = 4, Q_CONFIRM = 5,
			Q_NEW_ACCOUNT = 6;

	// item actions (ItemAction)
	static final int A_EAT = 1, A_DRINK = 2, A_ENTER = 3, A_EQUIP = 4, A_UNEQUIP = 5, A_SLEEP = 12, A_READ = 13,
			A_TURN = 14, A_USE_RUNE = 15, A_GET_ALL = 101, A_GET_SOME = 102, A_DROP_ALL = 104, A_DROP_SOME = 105;

	// message colours (ColorUtils.TEXT_COLOR)
	static final int BLACK = 0, BLUE = 1, RED = 3, PURPLE = 4, GREY = 5, BROWN = 6;

	/** Face names; a face id is its index here plus one. */
	static final String[] FACES = {"floor", "wall", "hero_warrior", "hero_mage", "hero_ranger", "old_mara",
			"bread", "potion", "sword", "book", "rune", "coins", "arrows", "bedroll", "trapdoor", "wheel", "sign",
			"torch1", "torch2", "skill_strike", "skill_fireball", "skill_heal", "quest_ring", "quest_map"};
	/** Animations: name, speed in ms, face names of the sequence; an animation id is its index plus one. */
	static final Object[][] ANIMATIONS = {{"torch", 300, new String[] {"torch1", "torch2"}}};

	static final String[][] TEMPLATES = {
			{"hero_warrior", "Warrior", "Strong in arms, the warrior stands in the front line."},
			{"hero_mage", "Mage", "A scholar of fire and light, frail but feared."},
			{"hero_ranger", "Ranger", "At home in the wild, quick with bow and blade."}};
	/** Skill names; a skill id is its index here plus one, its face is "skill_" and its name. */
	static final String[] SKILLS = {"strike", "fireball", "heal"};
	static final String[] SUGGESTED_NAMES = {"aldric", "brenna", "corvin", "delia", "edric", "fenna"};

	static int face(String name) {
		for (int i = 0; i < FACES.length; i++) {
			if (FACES[i].equals(name)) {
				return i + 1;
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int animation(String name) {
		for (int i = 0; i < ANIMATIONS.length; i++) {
			if (ANIMATIONS[i][0].equals(name)) {
				return (i + 1) | 0x10000;
			}
		}
		throw new IllegalArgumentException(name);
	}

	static byte[] md5(byte[]... parts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			for (byte[] part : parts) {
				digest.update(part);
			}
			return digest.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] latin1(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The faces file: MD5 checksum, zero-terminated face names, an empty name, then the animations. */
	static byte[] facesFile() {
		Payload body = new Payload();
		for (String name : FACES) {
			body.str(name);
		}
		body.b(0);
		for (Object[] animation : ANIMATIONS) {
			String[] sequence = (String[]) animation[2];
			body.b(4).str((String) animation[0]).s((Integer) animation[1]).b(sequence.length);
			for (String name : sequence) {
				body.s(face(name));
			}
		}
		byte[] data = body.bytes();
		return new Payload().raw(md5(data)).raw(data).bytes();
	}

	/** A plain coloured square, the colour taken from the face name. */
	static byte[] facePng(String name) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		int hash = name.hashCode();
		graphics.setColor(new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
		graphics.fillRect(2, 2, 28, 28);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static void log(String line) {
		synchronized (System.out) {
			System.out.println(line);
			System.out.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		Accounts accounts = new Accounts(Paths.get(args.length > 0 ? args[0] : "stubs/data"));
		try (ServerSocket serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"))) {
			log("listening on 127.0.0.1:" + PORT);
			while (true) {
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(new Session(socket, accounts), "session");
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	/** Builds a payload in the byte order of the client's DataInputStream. */
	static class Payload {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(bytes);

		Payload b(int value) {
			return write(() -> out.writeByte(value));
		}

		Payload s(int value) {
			return write(() -> out.writeShort(value));
		}

		Payload i(int value) {
			return write(() -> out.writeInt(value));
		}

		Payload raw(byte[] value) {
			return write(() -> out.write(value));
		}

		/** Text without terminator. */
		Payload text(String value) {
			return raw(latin1(value));
		}

		/** Zero-terminated text. */
		Payload str(String value) {
			return text(value).b(0);
		}

		byte[] bytes() {
			return bytes.toByteArray();
		}

		private Payload write(IoAction action) {
			try {
				action.run();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		interface IoAction {
			void run() throws IOException;
		}
	}

	static class Character {
		String name;
		int face;
		int level;

		Character(String name, int face, int level) {
			this.name = name;
			this.face = face;
			this.level = level;
		}
	}

	static class Account {
		final long id;
		String password;
		final List<Character> characters = new ArrayList<>();

		Account(long id, String password) {
			this.id = id;
			this.password = password;
		}
	}

	/** Accounts and their characters, kept in a file so that they outlive a restart. */
	static class Accounts {
		private final Path file;
		private final Map<Long, Account> accounts = new LinkedHashMap<>();

		Accounts(Path folder) throws IOException {
			Files.createDirectories(folder);
			file = folder.resolve("accounts.txt");
			if (Files.exists(file)) {
				for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
					String[] part = line.split("\t");
					if (part[0].equals("account")) {
						accounts.put(Long.parseLong(part[1]), new Account(Long.parseLong(part[1]), part[2]));
					} else if (part[0].equals("character")) {
						accounts.get(Long.parseLong(part[1])).characters.add(
								new Character(part[4], Integer.parseInt(part[3]), Integer.parseInt(part[2])));
					}
				}
			}
		}

		synchronized Account get(long id) {
			return accounts.get(id);
		}

		synchronized Account create(long id, String password) {
			Account account = accounts.computeIfAbsent(id, key -> new Account(id, password));
			account.password = password;
			save();
			return account;
		}

		synchronized void save() {
			StringBuilder text = new StringBuilder();
			for (Account account : accounts.values()) {
				text.append("account\t").append(account.id).append('\t').append(account.password).append('\n');
				for (Character character : account.characters) {
					text.append("character\t").append(account.id).append('\t').append(character.level).append('\t')
							.append(character.face).append('\t').append(character.name).append('\n');
				}
			}
			try {
				Files.write(file, text.toString().getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** An object in the inventory or on the ground. */
	static class Item {
		final int oid;
		final String face;
		final String name;
		int nrof;
		final int weight;
		boolean equipped;
		int[] actions;
		final String text;

		Item(int oid, String face, String name, int nrof, int weight, String text, int... actions) {
			this.oid = oid;
			this.face = face;
			this.name = name;
			this.nrof = nrof;
			this.weight = weight;
			this.text = text;
			this.actions = actions;
		}

		String describe(int count) {
			return count > 1 ? count + " " + name : "the " + name;
		}
	}

	static class Quest {
		final int id;
		final String face;
		final String name;
		final String task;
		int count;

		Quest(int id, String face, String name, String task) {
			this.id = id;
			this.face = face;
			this.name = name;
			this.task = task;
		}
	}

	/** One connection: login, character choice and the player's small world. */
	static class Session implements Runnable {
		// the room, a bit larger than the 13x13 view
		static final int ROOM_W = 17, ROOM_H = 15;
		static final int NPC_X = 11, NPC_Y = 5, SIGN_X = 4, SIGN_Y = 4, TORCH_X = 5, TORCH_Y = 10;
		static final String SIGN_TEXT = "The sign reads: Beware the dark corner in the south-east.";

		private final Socket socket;
		private final Accounts accounts;
		private final DataInputStream in;
		private final OutputStream out;
		private final SecureRandom random = new SecureRandom();
		private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "session-timer");
			thread.setDaemon(true);
			return thread;
		});
		private byte[] challenge;
		private Account account;
		private int pendingQuery = -1;
		private String pendingQueryWord;

		// the world, once a character has entered it
		private Character character;
		private int px, py;
		private int[][][] clientView;
		private ScheduledFuture<?> moving;
		private byte movingDirection;
		private ScheduledFuture<?> invoking;
		private final List<Item> inventory = new ArrayList<>();
		private final Map<Integer, List<Item>> ground = new LinkedHashMap<>();
		private int nextOid = 100;
		private final int[] stats = new int[6]; // free points, vitality, weapon mastery, magic, spirit, intellect
		private int hp, maxHp = 50, mana, maxMana = 40, stamina, maxStamina = 30;
		private final Map<Integer, Quest> quests = new LinkedHashMap<>();
		private int maraQuestState; // 0 not started, 1 accepted, 2 done

		Session(Socket socket, Accounts accounts) throws IOException {
			this.socket = socket;
			this.accounts = accounts;
			socket.setTcpNoDelay(true);
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			log("connected");
			try {
				challenge = new byte[16];
				random.nextBytes(challenge);
				send(AUTH_CHALLENGE, challenge);
				while (true) {
					int id = in.readUnsignedShort();
					byte[] data = new byte[in.readUnsignedShort()];
					in.readFully(data);
					String name = id >= FIRST_CLIENT_COMMAND && id - FIRST_CLIENT_COMMAND < CLIENT_COMMANDS.length
							? CLIENT_COMMANDS[id - FIRST_CLIENT_COMMAND] : "UNKNOWN_" + id;
					synchronized (this) {
						handle(name, new DataInputStream(new ByteArrayInputStream(data)), data);
					}
				}
			} catch (EOFException e) {
				log("disconnected");
			} catch (Exception e) {
				log("error " + e);
			} finally {
				timer.shutdownNow();
				try {
					socket.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}

		/** Frame: length + 1 (one byte up to 250, else 251 and a short, or 252 and an int), command id, payload. */
		synchronized void send(int id, byte[] payload) throws IOException {
			Payload frame = new Payload();
			int length = payload.length + 1;
			if (length <= 250) {
				frame.b(length);
			} else if (length <= 0xffff) {
				frame.b(251).s(length);
			} else {
				frame.b(252).i(length);
			}
			out.write(frame.b(id).raw(payload).bytes());
			out.flush();
		}

		void message(int color, String text) throws IOException {
			send(MESSAGE, new Payload().b(color).text(text).bytes());
		}

		void query(int type, String text) throws IOException {
			pendingQuery = type;
			send(QUERY, new Payload().b(type).text(text).bytes());
		}

		void handle(String name, DataInputStream data, byte[] raw) throws Exception {
			switch (name) {
				case "LOGIN_ACCOUNT":
					login(data);
					break;
				case "REQUEST_IMAGE":
					int faceId = data.readUnsignedShort();
					log("recv REQUEST_IMAGE " + faceId);
					if (faceId >= 1 && faceId <= FACES.length) {
						String faceName = FACES[faceId - 1];
						send(SENDING_IMAGE, new Payload().s(faceId).str(faceName).raw(facePng(faceName)).bytes());
					}
					break;
				case "KEEP_ALIVE":
					log("recv KEEP_ALIVE");
					break;
				case "REPLY":
					reply(raw);
					break;
				case "JOIN_GAME":
					if (data.readByte() == 0) {
						log("recv JOIN_GAME");
						queryCreateCharacter();
					} else {
						String characterName = new String(raw, 1, raw.length - 1, StandardCharsets.ISO_8859_1);
						log("recv JOIN_GAME " + characterName);
						Character chosen = account == null ? null : account.characters.stream()
								.filter(c -> c.name.equals(characterName)).findFirst().orElse(null);
						if (chosen == null) {
							message(RED, "There is no character named " + characterName + ".");
						} else {
							enterWorld(chosen);
						}
					}
					break;
				case "PROFILE_DELETE":
					String deleted = new String(raw, StandardCharsets.ISO_8859_1);
					log("recv PROFILE_DELETE " + deleted);
					if (account != null && account.characters.removeIf(c -> c.name.equals(deleted))) {
						accounts.save();
						send(PROFILE_SELECT, new Payload().b(0).text(deleted).bytes());
					}
					break;
				case "USERCOMMAND":
					userCommand(new String(raw, StandardCharsets.ISO_8859_1));
					break;
				default:
					if (character == null) {
						log("recv " + name + " (ignored, not in the world)");
					} else {
						world(name, data, raw);
					}
			}
		}

		// ----------------------------------------------------------------- login and characters

		void login(DataInputStream data) throws Exception {
			pendingQuery = -1;
			data.readInt(); // protocol version
			data.readInt(); // client type
			data.readByte();
			long accountId = data.readLong();
			byte[] facesChecksum = new byte[16];
			data.readFully(facesChecksum);
			int mode = data.readByte();
			Account known = accounts.get(accountId);
			if (mode == 0) {
				byte[] encrypted = new byte[data.readUnsignedShort()];
				data.readFully(encrypted);
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(challenge), "AES"));
				String password = new String(cipher.doFinal(encrypted), StandardCharsets.ISO_8859_1).replaceAll("\u0000+$", "");
				account = accounts.create(accountId, password);
				log("recv LOGIN_ACCOUNT mode 0 account " + Long.toHexString(accountId) + " created");
			} else {
				byte[] hash = new byte[16];
				data.readFully(hash);
				if (known == null) {
					log("recv LOGIN_ACCOUNT mode 1 account " + Long.toHexString(accountId) + " unknown");
					query(Q_NEW_ACCOUNT, "This account is not known here. Create a new account?");
					return;
				}
				if (!Arrays.equals(hash, md5(challenge, latin1(known.password)))) {
					log("recv LOGIN_ACCOUNT mode 1 account " + Long.toHexString(accountId) + " wrong password");
					query(Q_WRONG_PWD, "Wrong password. Please enter your password:");
					return;
				}
				account = known;
				log("recv LOGIN_ACCOUNT mode 1 account " + Long.toHexString(accountId) + " ok");
			}
			Payload facesUpdate = new Payload().b(account.characters.size());
			for (Character c : account.characters) {
				facesUpdate.s(c.level).i(c.face).str(c.name);
			}
			byte[] faces = facesFile();
			if (!Arrays.equals(facesChecksum, Arrays.copyOf(faces, 16))) {
				facesUpdate.raw(faces);
			}
			send(FACES_UPDATE, facesUpdate.bytes());
			if (account.characters.isEmpty()) {
				queryCreateCharacter();
			}
		}

		void queryCreateCharacter() throws IOException {
			pendingQuery = Q_CREATE_CHAR;
			Payload payload = new Payload().b(Q_CREATE_CHAR)
					.str(SUGGESTED_NAMES[random.nextInt(SUGGESTED_NAMES.length)]).i(TEMPLATES.length);
			for (String[] template : TEMPLATES) {
				payload.i(face(template[0])).str(template[1]).str(template[2]);
			}
			send(QUERY, payload.bytes());
		}

		void reply(byte[] raw) throws Exception {
			int question = pendingQuery;
			pendingQuery = -1;
			String text = new String(raw, StandardCharsets.ISO_8859_1);
			if (question == Q_CREATE_CHAR) {
				if (raw.length == 0) {
					log("recv REPLY empty (character creation cancelled)");
					send(PROFILE_SELECT, new byte[0]);
					return;
				}
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(raw));
				data.readByte();
				int template = data.readInt();
				String characterName = new String(raw, 5, raw.length - 5, StandardCharsets.ISO_8859_1);
				log("recv REPLY create character " + characterName + " template " + template);
				Character created = new Character(characterName, face(TEMPLATES[Math.floorMod(template, TEMPLATES.length)][0]), 1);
				account.characters.add(created);
				accounts.save();
				enterWorld(created);
			} else if (question == Q_NEW_ACCOUNT) {
				log("recv REPLY new account " + raw[0]);
				message(GREY, "No new account created.");
			} else if (question == Q_TEXT) {
				log("recv REPLY text " + text);
				message(BLUE, "You answered: " + text);
			} else if (question == Q_LOGIN) {
				log("recv REPLY login " + text);
				message(BLUE, "You answered the login question: " + text);
			} else if (question == Q_YES_NO || question == Q_CONFIRM) {
				log("recv REPLY " + pendingQueryWord + " " + raw[0]);
				message(BLUE, "You answered " + (raw[0] == 1 ? (question == Q_YES_NO ? "yes" : "ok") : "no") + ".");
			} else {
				log("recv REPLY " + text);
			}
		}

		void userCommand(String text) throws Exception {
			log("recv USERCOMMAND " + text);
			pendingQueryWord = text;
			switch (text) {
				case "/text":
					query(Q_TEXT, "What is your favourite colour?");
					break;
				case "/yesno":
					query(Q_YES_NO, "Do you like this world?");
					break;
				case "/confirm":
					query(Q_CONFIRM, "The stand-in asks you to confirm.");
					break;
				case "/login":
					pendingQuery = Q_LOGIN;
					send(QUERY, new byte[] {Q_LOGIN});
					break;
				case "/die":
					if (character != null) {
						send(DEATH, new byte[0]);
						stopMoving();
						hp = maxHp;
						// the dead wake up at the start of the room
						List<Item> before = ground.getOrDefault(key(px, py), new ArrayList<>());
						px = 8;
						py = 7;
						clientView = null;
						sendMap((byte) 9);
						sendGroundChange(before);
						message(RED, "You died. You wake up again at the start, healed.");
						sendStats(false);
					}
					break;
				default:
					String speaker = character == null ? "You" : character.name;
					if (text.startsWith("/x ")) {
						message(BROWN, speaker + " shouts: " + text.substring(3));
					} else {
						message(PURPLE, speaker + " says: " + text);
					}
			}
		}

		// ----------------------------------------------------------------- the world

		void enterWorld(Character chosen) throws IOException {
			log("enter world " + chosen.name);
			character = chosen;
			px = 8;
			py = 7;
			hp = maxHp;
			mana = maxMana;
			stamina = maxStamina;
			Arrays.fill(stats, 3);
			stats[0] = 5;
			inventory.clear();
			ground.clear();
			quests.clear();
			maraQuestState = 0;
			inventory.add(new Item(nextOid++, "bread", "bread", 3, 2, "A loaf of brown bread.", A_EAT));
			inventory.add(new Item(nextOid++, "potion", "mana potion", 1, 1, "It glows faintly blue.", A_DRINK));
			inventory.add(new Item(nextOid++, "sword", "short sword", 1, 30, "A plain but sharp blade.", A_EQUIP));
			inventory.add(new Item(nextOid++, "book", "old diary", 1, 5,
					"The diary says: Mara lost her ring near the cellar.", A_READ));
			inventory.add(new Item(nextOid++, "rune", "rune of power", 1, 1, "A rune that strengthens a skill.", A_USE_RUNE));
			inventory.add(new Item(nextOid++, "coins", "coins", 50, 1, "Copper coins.", A_DROP_ALL, A_DROP_SOME));
			List<Item> start = new ArrayList<>();
			start.add(new Item(nextOid++, "arrows", "arrows", 20, 1, "A bundle of arrows.", A_GET_ALL, A_GET_SOME));
			start.add(new Item(nextOid++, "bedroll", "bedroll", 1, 0, "A worn bedroll.", A_SLEEP));
			start.add(new Item(nextOid++, "trapdoor", "trapdoor", 1, 0, "A trapdoor to the cellar.", A_ENTER));
			start.add(new Item(nextOid++, "wheel", "wheel", 1, 0, "A wheel in the wall.", A_TURN));
			ground.put(key(px, py), start);
			String[][] tasks = {{"Explore the room", "Walk to every corner of the room."},
					{"Read the sign", "Read the old sign in the north-west."}, {"Rest", "Sleep on the bedroll."},
					{"The cellar", "Open the trapdoor."}, {"The wheel", "Turn the wheel in the wall."},
					{"Hungry", "Eat something."}, {"Thirsty", "Drink something."}, {"Armed", "Equip a weapon."}};
			for (int i = 0; i < tasks.length; i++) {
				quests.put(2 + i, new Quest(2 + i, "quest_map", tasks[i][0], tasks[i][1]));
			}

			clientView = null;
			sendMap((byte) 9);
			sendStats(true);
			Payload skills = new Payload();
			for (int i = 0; i < SKILLS.length; i++) {
				skills.s(i + 1).b(0x01 | 0x02 | 0x08).s(face("skill_" + SKILLS[i])).str(SKILLS[i]).s(i == 0 ? 2 : 1);
			}
			send(SKILL, skills.bytes());
			Payload items = new Payload();
			for (Item item : inventory) {
				itemRecord(items, item, false, false);
			}
			for (Item item : start) {
				itemRecord(items, item, true, false);
			}
			send(ITEMS, items.bytes());
			for (Quest quest : quests.values()) {
				sendQuest(quest, false);
			}
			message(BLACK, "Welcome, " + chosen.name + "! Old Mara waits in the north-east of the room.");
		}

		static int key(int x, int y) {
			return y * 100 + x;
		}

		boolean isFloor(int x, int y) {
			return x > 0 && y > 0 && x < ROOM_W - 1 && y < ROOM_H - 1;
		}

		boolean isInRoom(int x, int y) {
			return x >= 0 && y >= 0 && x < ROOM_W && y < ROOM_H;
		}

		/** The dark corner in the south-east: the further in, the darker. */
		static int darkness(int x, int y) {
			return x >= 11 && y >= 9 ? Math.min(12, (x - 10) + (y - 8)) : 0;
		}

		/** Faces on the three layers of a world tile, and its darkness (index 3). */
		int[] tile(int x, int y) {
			int[] tile = new int[4];
			if (!isInRoom(x, y)) {
				return tile;
			}
			tile[0] = face(isFloor(x, y) ? "floor" : "wall");
			tile[3] = darkness(x, y);
			List<Item> items = ground.get(key(x, y));
			if (x == TORCH_X && y == TORCH_Y) {
				tile[1] = animation("torch");
			} else if (x == SIGN_X && y == SIGN_Y) {
				tile[1] = face("sign");
			} else if (items != null && !items.isEmpty()) {
				tile[1] = face(items.get(0).face);
			}
			if (x == px && y == py) {
				tile[2] = character.face;
			} else if (x == NPC_X && y == NPC_Y) {
				tile[2] = face("old_mara");
			}
			return tile;
		}

		/**
		 * Sends the full map (code 9), or the scroll code of a step and the tiles that differ from
		 * what the client holds after shifting its view the opposite way.
		 */
		void sendMap(byte scroll) throws IOException {
			int[][][] view = new int[13][13][];
			for (int vy = 0; vy < 13; vy++) {
				for (int vx = 0; vx < 13; vx++) {
					view[vx][vy] = tile(px + vx - 6, py + vy - 6);
				}
			}
			int[][][] shifted = new int[13][13][];
			int dx = 0, dy = 0;
			if (scroll != 9) {
				int[] step = step(scroll);
				dx = step[0];
				dy = step[1];
			}
			for (int vy = 0; vy < 13; vy++) {
				for (int vx = 0; vx < 13; vx++) {
					int sx = vx + dx, sy = vy + dy;
					shifted[vx][vy] = clientView == null || sx < 0 || sy < 0 || sx > 12 || sy > 12
							? new int[4] : clientView[sx][sy];
				}
			}
			Payload payload = new Payload().b(scroll);
			for (int vy = 0; vy < 13; vy++) {
				for (int vx = 0; vx < 13; vx++) {
					int[] want = view[vx][vy];
					int[] have = shifted[vx][vy];
					if (scroll != 9 && Arrays.equals(want, have)) {
						continue;
					}
					int coord = vy * 13 + vx;
					boolean empty = want[0] == 0 && want[1] == 0 && want[2] == 0;
					if (scroll == 9 && empty && want[3] == 0) {
						continue;
					}
					if (empty || (have[3] != 0 && want[3] == 0)) {
						payload.b(coord).b(10); // clears the layers and the darkness
						if (empty) {
							continue;
						}
					}
					byte moveDirection = scroll == 9 ? 0 : scroll;
					// empty layers are left out: the client fills its layers in the order received
					List<int[]> layers = new ArrayList<>();
					for (int layer = 0; layer < 3; layer++) {
						if (want[layer] != 0) {
							boolean self = layer == 2 && vx == 6 && vy == 6;
							layers.add(new int[] {want[layer], self ? 0 : moveDirection});
						}
					}
					payload.b(coord);
					for (int i = 0; i < layers.size(); i++) {
						int faceValue = layers.get(i)[0];
						boolean more = i < layers.size() - 1 || want[3] != 0;
						payload.b((more ? 0x80 : 0) | ((faceValue & 0x10000) != 0 ? 0x10 : 0) | layers.get(i)[1])
								.s(faceValue & 0xffff);
					}
					if (want[3] != 0) {
						payload.b(0x20 | moveDirection).b(want[3]);
					}
				}
			}
			clientView = view;
			send(MAP, payload.bytes());
		}

		static int[] step(byte direction) {
			int[][] steps = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
			return direction >= 1 && direction <= 8 ? steps[direction - 1] : new int[] {0, 0};
		}

		/** One step; false when a wall or Mara is in the way. */
		boolean move(byte direction) throws IOException {
			int[] step = step(direction);
			int nx = px + step[0], ny = py + step[1];
			if (step[0] == 0 && step[1] == 0) {
				return false;
			}
			if (nx == NPC_X && ny == NPC_Y) {
				talkToMara();
				return false;
			}
			if (!isFloor(nx, ny)) {
				message(GREY, "A wall blocks your way.");
				return false;
			}
			List<Item> before = ground.getOrDefault(key(px, py), new ArrayList<>());
			px = nx;
			py = ny;
			sendMap(direction);
			sendGroundChange(before);
			if ((px == 1 || px == ROOM_W - 2) && (py == 1 || py == ROOM_H - 2)) {
				progress(2);
			}
			return true;
		}

		/** ITEMS that take the items of the tile left behind off the ground window and add those underfoot. */
		void sendGroundChange(List<Item> before) throws IOException {
			List<Item> after = ground.getOrDefault(key(px, py), new ArrayList<>());
			if (before != after && (!before.isEmpty() || !after.isEmpty())) {
				Payload items = new Payload();
				for (Item item : before) {
					items.s(0).i(item.oid);
				}
				for (Item item : after) {
					itemRecord(items, item, true, false);
				}
				send(ITEMS, items.bytes());
			}
		}

		void stopMoving() {
			if (moving != null) {
				moving.cancel(false);
				moving = null;
			}
		}

		void world(String name, DataInputStream data, byte[] raw) throws Exception {
			switch (name) {
				case "MOVE_ONCE": {
					byte direction = data.readByte();
					log("recv MOVE_ONCE " + direction);
					move(direction);
					break;
				}
				case "MOVE_START": {
					movingDirection = data.readByte();
					log("recv MOVE_START " + movingDirection);
					stopMoving();
					moving = timer.scheduleAtFixedRate(() -> {
						synchronized (this) {
							try {
								if (moving != null && !move(movingDirection)) {
									stopMoving();
								}
							} catch (IOException e) {
								stopMoving();
							}
						}
					}, 250, 250, TimeUnit.MILLISECONDS);
					break;
				}
				case "MOVE_STOP":
					log("recv MOVE_STOP");
					stopMoving();
					break;
				case "APPLY_ANY_EXIT_LEVER":
					log("recv APPLY_ANY_EXIT_LEVER");
					if (Math.abs(px - NPC_X) <= 1 && Math.abs(py - NPC_Y) <= 1) {
						talkToMara();
					} else if (px == SIGN_X && py == SIGN_Y) {
						message(BLACK, SIGN_TEXT);
						progress(3);
					} else {
						message(GREY, "You apply what is under you, but nothing happens here.");
					}
					break;
				case "ALLOCATE_STATS": {
					int flag = data.readUnsignedByte();
					int amount = data.readInt();
					int index = flag == 1 ? 1 : flag == 2 ? 2 : flag == 4 ? 3 : flag == 8 ? 4 : 0;
					log("recv ALLOCATE_STATS " + flag + " " + amount);
					if (index > 0 && amount > 0 && stats[0] >= amount) {
						stats[0] -= amount;
						stats[index] += amount;
						sendStats(false);
					} else {
						message(RED, "You have no points to spend.");
					}
					break;
				}
				case "INVOKE_ONCE":
				case "INVOKE_START": {
					byte direction = data.readByte();
					int skillId = data.readShort();
					log("recv " + name + " " + skillId + " " + direction);
					invokeSkill(skillId, direction);
					if (name.equals("INVOKE_START")) {
						if (invoking != null) {
							invoking.cancel(false);
						}
						invoking = timer.scheduleAtFixedRate(() -> {
							synchronized (this) {
								try {
									if (invoking != null) {
										invokeSkill(skillId, direction);
									}
								} catch (IOException e) {
									invoking.cancel(false);
								}
							}
						}, 500, 500, TimeUnit.MILLISECONDS);
					}
					break;
				}
				case "INVOKE_STOP":
					log("recv INVOKE_STOP");
					if (invoking != null) {
						invoking.cancel(false);
						invoking = null;
					}
					break;
				case "DIALOG_SELECT":
					dialogSelect(data);
					break;
				case "USE_RUNE": {
					int oid = data.readInt();
					int skillId = data.readInt();
					Item rune = find(inventory, oid);
					log("recv USE_RUNE " + oid + " " + skillId);
					if (rune != null && skillId >= 1 && skillId <= SKILLS.length) {
						message(BLUE, "The " + rune.name + " enchants your skill " + SKILLS[skillId - 1] + ".");
						send(SKILL, new Payload().s(skillId).b(0x04 | 0x08).b(1).b(2).bytes());
					}
					break;
				}
				default:
					itemCommand(name, data, raw);
			}
		}

		Item find(List<Item> items, int oid) {
			return items.stream().filter(item -> item.oid == oid).findFirst().orElse(null);
		}

		void itemCommand(String name, DataInputStream data, byte[] raw) throws IOException {
			int oid = data.readInt();
			int count = raw.length >= 8 ? data.readInt() : -1;
			log("recv " + name + " " + oid + (count >= 0 ? " " + count : ""));
			List<Item> here = ground.computeIfAbsent(key(px, py), k -> new ArrayList<>());
			Item item = find(inventory, oid);
			boolean onGround = false;
			if (item == null) {
				item = find(here, oid);
				onGround = true;
			}
			if (item == null) {
				message(RED, "You cannot find that.");
				return;
			}
			Payload items = new Payload();
			switch (name) {
				case "EXAMINE":
					send(EXAMINE, new Payload().i(oid)
							.str(item.weight > 0 ? "It weighs " + item.weight * item.nrof + " units" : "It cannot be carried")
							.str(item.text).bytes());
					return;
				case "EAT":
				case "DRINK":
					removeSome(inventory, item, 1, items, false);
					if (name.equals("EAT")) {
						stamina = maxStamina;
						hp = Math.min(maxHp, hp + 10);
						message(BLUE, "You eat the " + item.name + ". You feel refreshed.");
					} else {
						mana = maxMana;
						message(BLUE, "You drink the " + item.name + ". Your mana returns.");
					}
					send(ITEMS, items.bytes());
					sendStats(false);
					progress(name.equals("EAT") ? 7 : 8);
					return;
				case "EQUIP":
				case "UNEQUIP":
					item.equipped = name.equals("EQUIP");
					item.actions = new int[] {item.equipped ? A_UNEQUIP : A_EQUIP};
					itemRecord(items, item, false, true);
					send(ITEMS, items.bytes());
					message(BLACK, "You " + (item.equipped ? "equip" : "unequip") + " the " + item.name + ".");
					if (item.equipped) {
						progress(9);
					}
					return;
				case "READ":
					message(BLACK, item.text);
					return;
				case "ENTER":
					message(BLACK, "You open the " + item.name + ", but the cellar below is flooded.");
					progress(5);
					return;
				case "SLEEP":
					hp = maxHp;
					message(BLACK, "You sleep on the " + item.name + " and wake up rested.");
					sendStats(false);
					progress(4);
					return;
				case "TURN":
					message(BLACK, "You turn the " + item.name + ". Something creaks in the walls.");
					progress(6);
					return;
				case "GET":
				case "DROP":
					boolean get = name.equals("GET");
					if (get != onGround || item.weight == 0) {
						message(RED, "You cannot " + name.toLowerCase() + " the " + item.name + ".");
						return;
					}
					int moved = count > 0 ? Math.min(count, item.nrof) : item.nrof;
					removeSome(get ? here : inventory, item, moved, items, get);
					List<Item> target = get ? inventory : here;
					String itemName = item.name;
					Item stack = target.stream().filter(i -> i.name.equals(itemName)).findFirst().orElse(null);
					if (stack != null) {
						stack.nrof += moved;
						itemRecord(items, stack, !get, true);
					} else {
						Item added = new Item(nextOid++, item.face,
								item.name, moved, item.weight, item.text, item.actions);
						target.add(added);
						itemRecord(items, added, !get, false);
					}
					send(ITEMS, items.bytes());
					message(BLACK, "You " + (get ? "pick up " : "drop ") + item.describe(moved) + ".");
					return;
				default:
					message(RED, "Nothing happens.");
			}
		}

		/** Takes count from a stack; an emptied stack is removed. */
		void removeSome(List<Item> list, Item item, int count, Payload items, boolean onGround) {
			item.nrof -= count;
			if (item.nrof <= 0) {
				list.remove(item);
				items.s(0).i(item.oid);
			} else {
				itemRecord(items, item, onGround, true);
			}
		}

		/** An ITEMS record: flags, oid, face, name, nrof, weight, state, actions. */
		void itemRecord(Payload items, Item item, boolean onGround, boolean update) {
			int flags = 0x8 | 0x20 | 0x40 | 0x80 | 0x100 | 0x200 | (update ? 0x1 : 0) | (onGround ? 0 : 0x2);
			items.s(flags).i(item.oid).s(face(item.face)).str(item.name).i(item.nrof).i(item.weight)
					.b(item.equipped ? 1 : 0).b(item.actions.length);
			for (int action : item.actions) {
				items.b(action);
			}
		}

		void invokeSkill(int skillId, byte direction) throws IOException {
			if (skillId < 1 || skillId > SKILLS.length) {
				return;
			}
			if (mana < 5) {
				message(RED, "You are out of mana.");
				return;
			}
			mana -= 5;
			String towards = direction >= 1 && direction <= 8 ? " towards direction " + direction : "";
			message(BLUE, "You use " + SKILLS[skillId - 1] + towards + ".");
			send(STATS, new Payload().i(0x0004).i(mana).bytes());
		}

		/** STATS with every field that the client reads, or with the changing ones only. */
		void sendStats(boolean all) throws IOException {
			int flags = all ? 0x7ffffff : 0x0001 | 0x0004 | 0x0010 | 0x0800 | 0x1000 | 0x2000 | 0x4000 | 0x8000 | 0x10000;
			Payload stats = new Payload().i(flags).i(hp);
			if (all) {
				stats.i(maxHp).i(8).b(2).b(1).i(10).b(5).i(25).i(12);
			}
			stats.i(mana);
			if (all) {
				stats.i(maxMana).i(20).i(40).i(30).i(40).s(1).s(1).b(60).i(character.level).s(120);
			}
			stats.i(stamina);
			if (all) {
				stats.i(maxStamina);
			}
			stats.i(this.stats[0]).i(this.stats[4]).i(this.stats[2]).i(this.stats[1]).i(this.stats[5]).i(this.stats[3]);
			if (all) {
				stats.i(inventory.stream().mapToInt(item -> item.weight * item.nrof).sum()).i(500).str(character.name);
			}
			send(STATS, stats.bytes());
		}

		/** Counts one more done of a task quest's task. */
		void progress(int questId) throws IOException {
			Quest quest = quests.get(questId);
			if (quest != null) {
				quest.count++;
				sendQuest(quest, false);
			}
		}

		void sendQuest(Quest quest, boolean delete) throws IOException {
			Payload payload = new Payload().i(quest.id);
			if (delete) {
				payload.b(0x01);
			} else {
				payload.b(0x02 | 0x04 | 0x08).s(face(quest.face)).str(quest.name).s(face(quest.face)).str(quest.task)
						.i(quest.count);
			}
			send(QUEST, payload.bytes());
		}

		// ----------------------------------------------------------------- Mara's dialog and quest

		static final int MARA_ID = 7001, RING_QUEST = 1;

		void talkToMara() throws IOException {
			if (maraQuestState == 0) {
				dialog("Ah, a new face! I lost my ring somewhere in this room. Will you look for it?",
						new String[] {"weather", "goodbye"}, 0x02);
			} else if (maraQuestState == 1) {
				dialog("You found my ring! Here is your reward, as promised.", new String[] {"goodbye"}, 0x04);
			} else {
				dialog("Thank you again for finding my ring.", new String[] {"goodbye"}, 0);
			}
		}

		void dialog(String text, String[] keywords, int questFlag) throws IOException {
			int[] toMara = {NPC_X - px, NPC_Y - py};
			byte direction = 9;
			for (byte d = 1; d <= 8; d++) {
				if (Arrays.equals(step(d), toMara)) {
					direction = d;
				}
			}
			Payload payload = new Payload().b(0x01 | questFlag | (questFlag != 0 ? 0x10 : 0)).i(MARA_ID).b(direction)
					.i(face("old_mara")).str("Old Mara").str(text).b(keywords.length);
			for (String keyword : keywords) {
				payload.b(0).str(keyword);
			}
			if (questFlag != 0) {
				payload.i(RING_QUEST).b(2).i(face("coins")).i(10).str("coins").i(face("potion")).i(1).str("mana potion");
			}
			send(DIALOG_START, payload.bytes());
		}

		void dialogSelect(DataInputStream data) throws IOException {
			int flags = data.readUnsignedByte();
			int target = data.readInt();
			if (flags == 2 || flags == 4) {
				int questId = data.readInt();
				log("recv DIALOG_SELECT quest " + (flags == 2 ? "accept " : "complete ") + questId);
				if (flags == 2 && maraQuestState == 0) {
					maraQuestState = 1;
					Quest ring = new Quest(RING_QUEST, "quest_ring", "Mara's ring", "Find Mara's ring and talk to her again.");
					quests.put(RING_QUEST, ring);
					sendQuest(ring, false);
					dialog("Thank you! Come back to me when you have it.", new String[] {"goodbye"}, 0);
				} else if (flags == 4 && maraQuestState == 1) {
					maraQuestState = 2;
					sendQuest(quests.remove(RING_QUEST), true);
					Payload items = new Payload();
					Item coins = inventory.stream().filter(i -> i.name.equals("coins")).findFirst().orElse(null);
					if (coins != null) {
						coins.nrof += 10;
						itemRecord(items, coins, false, true);
					} else {
						coins = new Item(nextOid++, "coins", "coins", 10, 1, "Copper coins.", A_DROP_ALL, A_DROP_SOME);
						inventory.add(coins);
						itemRecord(items, coins, false, false);
					}
					Item potion = new Item(nextOid++, "potion", "mana potion", 1, 1, "It glows faintly blue.", A_DRINK);
					inventory.add(potion);
					itemRecord(items, potion, false, false);
					send(ITEMS, items.bytes());
					message(BLUE, "Quest complete: Mara's ring. You receive 10 coins and a mana potion.");
					dialog("Thank you, here is your reward.", new String[] {"goodbye"}, 0);
				}
				return;
			}
			StringBuilder keyword = new StringBuilder();
			for (int c; (c = data.read()) > 0; ) {
				keyword.append((char) c);
			}
			log("recv DIALOG_SELECT " + keyword + " " + target);
			if (keyword.toString().equals("weather")) {
				dialog("The weather? Damp, as always in this old house. But my ring, will you help?",
						new String[] {"goodbye"}, maraQuestState == 0 ? 0x02 : 0);
			} else {
				send(DIALOG_CLOSE, new byte[0]);
			}
		}
	}
}
