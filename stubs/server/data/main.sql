-- The main SQLite DB of the sample city (Riga old town), built by the content server stand-in at
-- start and served at /files/sqliteForAll/<app_id>/main.sqlite. Tables and columns are those the
-- app queries (database/*). A point has one row per language: "en", "ru", "de" rows carry the
-- description pages of a sight; a "zz" row is a place shown in every language. The points lie on
-- the nodes of city.osm.
PRAGMA user_version = 1;

CREATE TABLE version (sqlite INTEGER NOT NULL, time_update INTEGER NOT NULL);
INSERT INTO version VALUES (12, 1717200000);

CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, icon_url DEFAULT '',
  name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url DEFAULT '',
  description DEFAULT '', favorite BOOL DEFAULT 0, map_name TEXT DEFAULT '', map_id INTEGER,
  recommended BOOL DEFAULT 0, user_point BOOL DEFAULT 0, server_id INTEGER, country DEFAULT 'Latvia',
  city DEFAULT 'Riga', address DEFAULT '', gallery DEFAULT '', gallery_author TEXT DEFAULT '',
  author TEXT DEFAULT '', updated BOOL DEFAULT 0, ratingPlus INTEGER DEFAULT 0, lang TEXT DEFAULT 'zz',
  tel TEXT DEFAULT '', email TEXT DEFAULT '', website TEXT DEFAULT '', opening_hours TEXT DEFAULT '');

INSERT INTO markers (server_id, map_id, map_name, lang, name, latitude, longitude, address, ratingPlus, description) VALUES
(101, 1, 'Sights', 'en', 'Riga Cathedral', 56.9491, 24.1046, 'Doma laukums 1', 48, 'The Lutheran cathedral of Riga, begun in 1211, is the largest medieval church in the Baltic states. Its organ of 1884 was once the largest in the world.'),
(101, 1, 'Sights', 'ru', 'Домский собор', 56.9491, 24.1046, 'Doma laukums 1', 48, 'Лютеранский кафедральный собор Риги, заложенный в 1211 году, — крупнейший средневековый храм Прибалтики. Его орган 1884 года когда-то был самым большим в мире.'),
(101, 1, 'Sights', 'de', 'Rigaer Dom', 56.9491, 24.1046, 'Doma laukums 1', 48, 'Die lutherische Kathedrale von Riga, 1211 begonnen, ist die größte mittelalterliche Kirche des Baltikums. Ihre Orgel von 1884 war einst die größte der Welt.'),
(102, 1, 'Sights', 'en', 'House of the Blackheads', 56.9474, 24.1068, 'Rātslaukums 7', 41, 'The guild house of the unmarried merchants on Town Hall Square, first built in 1334, destroyed in 1941 and rebuilt in 1999.'),
(102, 1, 'Sights', 'ru', 'Дом Черноголовых', 56.9474, 24.1068, 'Rātslaukums 7', 41, 'Дом гильдии неженатых купцов на Ратушной площади, построенный в 1334 году, разрушенный в 1941-м и восстановленный в 1999 году.'),
(102, 1, 'Sights', 'de', 'Schwarzhäupterhaus', 56.9474, 24.1068, 'Rātslaukums 7', 41, 'Das Gildehaus der unverheirateten Kaufleute am Rathausplatz, 1334 erbaut, 1941 zerstört und 1999 wieder aufgebaut.'),
(103, 1, 'Sights', 'en', 'St. Peter''s Church', 56.9475, 24.1093, 'Skārņu iela 19', 39, 'A Gothic church first mentioned in 1209. A lift takes visitors to the viewing platform of its 123 m spire.'),
(103, 1, 'Sights', 'ru', 'Церковь Святого Петра', 56.9475, 24.1093, 'Skārņu iela 19', 39, 'Готическая церковь, впервые упомянутая в 1209 году. Лифт поднимает на смотровую площадку 123-метрового шпиля.'),
(103, 1, 'Sights', 'de', 'Petrikirche', 56.9475, 24.1093, 'Skārņu iela 19', 39, 'Eine gotische Kirche, 1209 erstmals erwähnt. Ein Aufzug fährt zur Aussichtsplattform des 123 m hohen Turms.'),
(104, 1, 'Sights', 'en', 'Powder Tower', 56.9511, 24.1088, 'Smilšu iela 20', 25, 'The last of the round towers of the city wall, now the Latvian War Museum.'),
(104, 1, 'Sights', 'ru', 'Пороховая башня', 56.9511, 24.1088, 'Smilšu iela 20', 25, 'Последняя из круглых башен городской стены, сегодня — Латвийский военный музей.'),
(104, 1, 'Sights', 'de', 'Pulverturm', 56.9511, 24.1088, 'Smilšu iela 20', 25, 'Der letzte der runden Türme der Stadtmauer, heute das Lettische Kriegsmuseum.'),
(105, 1, 'Sights', 'en', 'Freedom Monument', 56.9515, 24.1133, 'Brīvības bulvāris', 44, 'The 42 m monument of 1935 honours the soldiers of the Latvian War of Independence; a guard of honour stands at its foot.'),
(105, 1, 'Sights', 'ru', 'Памятник Свободы', 56.9515, 24.1133, 'Brīvības bulvāris', 44, 'Памятник высотой 42 м, открытый в 1935 году в честь солдат Войны за независимость Латвии; у его подножия стоит почётный караул.'),
(105, 1, 'Sights', 'de', 'Freiheitsdenkmal', 56.9515, 24.1133, 'Brīvības bulvāris', 44, 'Das 42 m hohe Denkmal von 1935 ehrt die Soldaten des lettischen Unabhängigkeitskrieges; an seinem Fuß steht eine Ehrenwache.'),
(106, 1, 'Sights', 'en', 'Riga Castle', 56.9508, 24.1006, 'Pils laukums 3', 22, 'The castle of the Livonian Order by the Daugava, rebuilt many times, is the residence of the President of Latvia.'),
(106, 1, 'Sights', 'ru', 'Рижский замок', 56.9508, 24.1006, 'Pils laukums 3', 22, 'Замок Ливонского ордена на берегу Даугавы, много раз перестроенный, — резиденция президента Латвии.'),
(106, 1, 'Sights', 'de', 'Rigaer Schloss', 56.9508, 24.1006, 'Pils laukums 3', 22, 'Die Burg des Livländischen Ordens an der Daugava, vielfach umgebaut, ist der Sitz des lettischen Präsidenten.');

INSERT INTO markers (server_id, map_id, map_name, name, latitude, longitude, address, ratingPlus, tel, website, opening_hours) VALUES
(201, 2, 'Theatres', 'Latvijas Nacionālā opera', 56.9496, 24.1155, 'Aspazijas bulvāris 3', 30, '+371 6700 0201', 'https://www.opera.lv', 'Mo-Su 10:00-19:00'),
(301, 3, 'Markets', 'Rīgas Centrāltirgus', 56.9437, 24.1160, 'Nēģu iela 7', 27, '+371 6700 0301', 'https://centraltirgus.lv', 'Mo-Su 07:00-18:00'),
(401, 4, 'Cafes', 'Kafejnīca Kaļķi', 56.9495, 24.1100, 'Kaļķu iela 10', 12, '+371 6700 0401', '', 'Mo-Su 08:00-22:00');

UPDATE markers SET icon_url = 'http://maps.example/files/pics/903/' || server_id || '.jpg',
  more_info_url = 'http://maps.example/files/gallery/903/' || server_id || '.json';

CREATE VIRTUAL TABLE markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL,
  longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61);
INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers;

CREATE TABLE map_list_first (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, map_id INTEGER,
  map_name TEXT, map_name_en TEXT, map_name_ru TEXT, map_name_de TEXT, map_name_fr TEXT,
  map_name_es TEXT, map_name_pt TEXT, map_name_it TEXT, map_name_ja TEXT, map_name_zh TEXT, map_name_ko TEXT);
INSERT INTO map_list_first (map_id, map_name, map_name_en, map_name_ru, map_name_de, map_name_fr, map_name_es, map_name_pt, map_name_it, map_name_ja, map_name_zh, map_name_ko) VALUES
(1, 'Culture', 'Culture', 'Культура', 'Kultur', 'Culture', 'Cultura', 'Cultura', 'Cultura', '文化', '文化', '문화'),
(2, 'Food and shopping', 'Food and shopping', 'Еда и покупки', 'Essen und Einkaufen', 'Restaurants et shopping', 'Comida y compras', 'Comida e compras', 'Cibo e shopping', '食事と買い物', '餐饮购物', '음식과 쇼핑');

-- type_id 4 is the sights layer of the tourist mode
CREATE TABLE map_list (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, map_id INTEGER,
  map_id_first INTEGER, type_id INTEGER, map_name TEXT, map_icon TEXT DEFAULT '', map_name_en TEXT,
  map_name_ru TEXT, map_name_de TEXT, map_name_fr TEXT, map_name_es TEXT, map_name_pt TEXT,
  map_name_it TEXT, map_name_ja TEXT, map_name_zh TEXT, map_name_ko TEXT);
INSERT INTO map_list (map_id, map_id_first, type_id, map_name, map_name_en, map_name_ru, map_name_de, map_name_fr, map_name_es, map_name_pt, map_name_it, map_name_ja, map_name_zh, map_name_ko) VALUES
(1, 1, 4, 'Sights', 'Sights', 'Достопримечательности', 'Sehenswürdigkeiten', 'Sites touristiques', 'Lugares de interés', 'Pontos turísticos', 'Luoghi d''interesse', '観光名所', '名胜古迹', '관광 명소'),
(2, 1, 1, 'Theatres', 'Theatres', 'Театры', 'Theater', 'Théâtres', 'Teatros', 'Teatros', 'Teatri', '劇場', '剧院', '극장'),
(3, 2, 2, 'Markets', 'Markets', 'Рынки', 'Märkte', 'Marchés', 'Mercados', 'Mercados', 'Mercati', '市場', '市场', '시장'),
(4, 2, 3, 'Cafes', 'Cafes', 'Кафе', 'Cafés', 'Cafés', 'Cafeterías', 'Cafés', 'Caffè', 'カフェ', '咖啡馆', '카페');

CREATE TABLE hotels (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, server_id INTEGER,
  name_ru TEXT, name_en TEXT, latitude FLOAT, longitude FLOAT, address_ru TEXT, address_en TEXT);
INSERT INTO hotels (server_id, name_ru, name_en, latitude, longitude, address_ru, address_en) VALUES
(501, 'Отель Дома', 'Hotel Doma', 56.9497, 24.1062, 'Смилшу 8', 'Smilšu iela 8'),
(502, 'Отель Даугава', 'Hotel Daugava', 56.9462, 24.1060, 'Набережная 11 Ноября 21', '11. novembra krastmala 21');

-- msa_search: the address in lower case with its words joined (the LIKE search); the FTS copy
-- keeps the words apart (the MATCH search and the reverse lookup by coordinate prefixes)
CREATE TABLE addr_search (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, name TEXT,
  msa_search TEXT, msa_address TEXT, latitude FLOAT, longitude FLOAT);
INSERT INTO addr_search (name, msa_address, latitude, longitude) VALUES
('Pils laukums', 'Pils laukums 3', 56.9508, 24.1006),
('Mazā Pils iela', 'Mazā Pils iela 17', 56.9503, 24.1044),
('Doma laukums', 'Doma laukums 1', 56.9491, 24.1046),
('Smilšu iela', 'Smilšu iela 8', 56.9497, 24.1062),
('Smilšu iela', 'Smilšu iela 20', 56.9511, 24.1088),
('Torņa iela', 'Torņa iela 11', 56.9513, 24.1064),
('Rātslaukums', 'Rātslaukums 7', 56.9474, 24.1068),
('Kaļķu iela', 'Kaļķu iela 1', 56.9482, 24.1082),
('Kaļķu iela', 'Kaļķu iela 10', 56.9495, 24.1100),
('Skārņu iela', 'Skārņu iela 19', 56.9475, 24.1093),
('Brīvības bulvāris', 'Brīvības bulvāris 1', 56.9515, 24.1133),
('Aspazijas bulvāris', 'Aspazijas bulvāris 3', 56.9496, 24.1155),
('Nēģu iela', 'Nēģu iela 7', 56.9437, 24.1160),
('11. novembra krastmala', '11. novembra krastmala 21', 56.9462, 24.1060);
UPDATE addr_search SET msa_search = replace(lower(msa_address), ' ', '');

CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (msa_search, msa_address, latitude, longitude, tokenize=unicode61);
INSERT INTO addr_search_virtual (msa_search, msa_address, latitude, longitude)
  SELECT lower(msa_address), msa_address, latitude, longitude FROM addr_search;
