package com.zenterel.keyboard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-language typo tables, each mapping a mistyped word to its correction. All tables are
 * built once, during class initialization, by the static blocks below, which run in the order they
 * appear in the file. Corrections can hold spaces or apostrophes (for example "alot" becomes "a
 * lot"), so a correction is not always a single token. The maps are plain HashMaps, and the code
 * here only writes to them during initialization.
 */
public class PredictionEngine {

    // Common typo -> correction mapping (English)
    private static final Map<String, String> COMMON_EN_TYPOS = new HashMap<>();
    // Common typo -> correction mapping (Spanish)
    private static final Map<String, String> COMMON_ES_TYPOS;
    // Common typo -> correction mapping (Arabic)
    private static final Map<String, String> COMMON_AR_TYPOS;
    // Common typo -> correction mapping (Hindi)
    private static final Map<String, String> COMMON_HI_TYPOS;
    // Common typo -> correction mapping (French)
    private static final Map<String, String> COMMON_FR_TYPOS;
    // Common typo -> correction mapping (Urdu). Keys are folded, values are kept as written.
    private static final Map<String, String> COMMON_UR_TYPOS;

    static {
        // English typos: {typo, correction}.
        String[] enPairs = {
            "teh", "the", "hte", "the", "taht", "that", "thsi", "this", "tihs", "this",
            "nad", "and", "adn", "and", "wiht", "with", "waht", "what", "jsut", "just",
            "juts", "just", "becuase", "because", "becasue", "because", "beacuse", "because",
            "recieve", "receive", "recieved", "received", "definately", "definitely",
            "definitly", "definitely", "seperate", "separate", "occured", "occurred",
            "occurence", "occurrence", "untill", "until", "wich", "which", "whihc", "which",
            "thier", "their", "freind", "friend", "frist", "first", "firts", "first",
            "togehter", "together", "tommorow", "tomorrow", "tomorow", "tomorrow", "tommorrow", "tomorrow",
            "alot", "a lot", "doesnt", "doesn't", "dont", "don't", "cant", "can't",
            "wont", "won't", "didnt", "didn't", "isnt", "isn't", "wasnt", "wasn't",
            "couldnt", "couldn't", "wouldnt", "wouldn't", "shouldnt", "shouldn't",
            "youre", "you're", "thats", "that's", "whats", "what's", "adress", "address",
            "begining", "beginning", "beleive", "believe", "calender", "calendar",
            "comming", "coming", "diffrent", "different", "enviroment", "environment",
            "goverment", "government", "happend", "happened", "knowlege", "knowledge",
            "mispell", "misspell", "neccessary", "necessary", "noticable", "noticeable",
            "reciept", "receipt", "refered", "referred", "succesful", "successful",
            "tounge", "tongue", "wierd", "weird", "yuo", "you", "yoru", "your",
            "ahve", "have", "hvae", "have", "coudl", "could", "woudl", "would",
            "shoudl", "should", "peice", "piece", "thnak", "thank", "thansk", "thanks",
            "pleae", "please", "plase", "please", "realy", "really", "reallly", "really",
            "abuot", "about", "aobut", "about"
        };
        // Pairs are read two at a time. An odd-length array throws ArrayIndexOutOfBoundsException
        // during class initialization, which surfaces as ExceptionInInitializerError and leaves
        // the class unusable.
        for (int i = 0; i < enPairs.length; i += 2) {
            // English keys are stored as written, unlike the other languages, whose keys are
            // folded. Every key here is lowercase ASCII, so a lookup must match that literal form.
            // A plain put means a key repeated within enPairs takes its last correction.
            COMMON_EN_TYPOS.put(enPairs[i], enPairs[i + 1]);
        }
        // These five are blank finals, so each must be assigned exactly once in a static
        // initializer. They are created here because the later static block that fills the ES, FR,
        // HI and AR maps runs after this one. Moving these assignments below that block would
        // leave the maps null when it uses them.
        COMMON_ES_TYPOS = new HashMap<>();
        COMMON_AR_TYPOS = new HashMap<>();
        COMMON_HI_TYPOS = new HashMap<>();
        COMMON_FR_TYPOS = new HashMap<>();
        COMMON_UR_TYPOS = new HashMap<>();
        // Urdu common correction: {typed form, corrected value}. Keys are folded once here;
        // the values are kept as written.
        String[] urPairs = {
            // heh doachashmee (\u06be) typed where heh goal (\u06c1) belongs
            "\u06be\u06cc\u06ba", "\u06c1\u06cc\u06ba",
            "\u06be\u0648\u06ba", "\u06c1\u0648\u06ba",
            "\u06be\u0648\u0627", "\u06c1\u0648\u0627",
            "\u06be\u0627\u06ba", "\u06c1\u0627\u06ba",
            "\u06be\u0645\u06cc\u06ba", "\u06c1\u0645\u06cc\u06ba",
            "\u06be\u0645\u0627\u0631\u0627", "\u06c1\u0645\u0627\u0631\u0627",
            "\u06be\u0645\u0627\u0631\u06cc", "\u06c1\u0645\u0627\u0631\u06cc",
            "\u06be\u0645\u0627\u0631\u06d2", "\u06c1\u0645\u0627\u0631\u06d2",
            "\u06be\u0648\u06af\u0627", "\u06c1\u0648\u06af\u0627",
            "\u06be\u0648\u06af\u06cc", "\u06c1\u0648\u06af\u06cc",
            "\u06be\u0648\u062a\u0627", "\u06c1\u0648\u062a\u0627",
            "\u06be\u0648\u062a\u06cc", "\u06c1\u0648\u062a\u06cc",
            "\u06be\u0648\u062a\u06d2", "\u06c1\u0648\u062a\u06d2",
            "\u06be\u0648\u0626\u06d2", "\u06c1\u0648\u0626\u06d2",
            "\u06be\u0648\u0626\u06cc", "\u06c1\u0648\u0626\u06cc",
            "\u06be\u0648\u0646\u0627", "\u06c1\u0648\u0646\u0627",
            "\u06be\u0648\u0646\u06d2", "\u06c1\u0648\u0646\u06d2",
            "\u06be\u0627\u062a\u06be", "\u06c1\u0627\u062a\u06be",
            "\u06be\u0645\u06cc\u0634\u06c1", "\u06c1\u0645\u06cc\u0634\u06c1",
            "\u06be\u0632\u0627\u0631", "\u06c1\u0632\u0627\u0631",
            "\u06be\u062c\u0631\u062a", "\u06c1\u062c\u0631\u062a",
            "\u06be\u0646\u062f\u0648\u0633\u062a\u0627\u0646", "\u06c1\u0646\u062f\u0648\u0633\u062a\u0627\u0646",
            "\u0628\u0644\u06a9\u0644", "\u0628\u0627\u0644\u06a9\u0644",
            "\u0630\u06cc\u0627\u062f\u06c1", "\u0632\u06cc\u0627\u062f\u06c1",
            "\u0634\u06a9\u0631\u06cc\u0627", "\u0634\u06a9\u0631\u06cc\u06c1",
            "\u063a\u0644\u062a\u06cc", "\u063a\u0644\u0637\u06cc",   // 1 letter substitution (\u062a->\u0637)
            "\u0632\u0631\u0648\u0631\u06cc", "\u0636\u0631\u0648\u0631\u06cc", // 1 letter substitution (\u0632->\u0636)
            "\u0632\u0631\u0648\u0631", "\u0636\u0631\u0648\u0631",   // 1 letter substitution (\u0632->\u0636)
            "\u0645\u06be\u0631\u0628\u0627\u0646\u06cc", "\u0645\u06c1\u0631\u0628\u0627\u0646\u06cc",
            "\u0635\u062d\u06cc\u0639", "\u0635\u062d\u06cc\u062d",
            "\u06a9\u06cc\u0648\u0646\u06a9\u06d2", "\u06a9\u06cc\u0648\u0646\u06a9\u06c1",
            "\u062d\u0627\u0644\u0627\u0646\u06a9\u06d2", "\u062d\u0627\u0644\u0627\u0646\u06a9\u06c1"
        };
        // Runs inside the first static block, before the fields and blocks further down are
        // initialized. Any static field that foldUncached reads and that is declared later in the
        // file still holds its default value at this point.
        for (int i = 0; i < urPairs.length; i += 2) {
            // Only the key is folded, so lookups must fold their input the same way to find it.
            // The value is stored as written. If two keys fold to the same string, the later pair
            // overwrites the earlier one.
            COMMON_UR_TYPOS.put(foldUncached(urPairs[i]), urPairs[i + 1]);
        }
    }

    /** English words where a confident correction would often be wrong. */
    private static final Set<String> EN_NOT_SURE = new HashSet<>(
        Arrays.asList("cant", "wont")
    );

    // Dictionary typo->correction layer, appended after the entries above.
    // put-if-absent makes earlier entries win on any key overlap.
    static {
        // Some keys here repeat entries from enPairs (for example "beleive" and "calender"). The
        // containsKey check below keeps the first block's correction for them. A key repeated
        // within this array keeps its first occurrence.
        String[] enSpellPairs = {
            "absense","absence","accomodate","accommodate","accomodation","accommodation",
            "acheive","achieve","acheived","achieved","achievment","achievement",
            "acknowlege","acknowledge","acquaintence","acquaintance","agressive","aggressive",
            "aggresive","aggressive","aparent","apparent","apparantly","apparently",
            "appearence","appearance","arguement","argument","assasinate","assassinate",
            "athiest","atheist","basicly","basically","beautifull","beautiful",
            "belive","believe","beleived","believed","buisness","business",
            "bussiness","business","catagory","category","cemetary","cemetery",
            "changable","changeable","collegue","colleague","commited","committed",
            "comitted","committed","comittee","committee","committe","committee",
            "concious","conscious","congradulations","congratulations","conveniant","convenient",
            "definate","definite","definatly","definitely","definitley","definitely",
            "desparate","desperate","dissapoint","disappoint","dissapointed","disappointed",
            "disapear","disappear","dissapear","disappear","embarass","embarrass",
            "embarassed","embarrassed","embarassing","embarrassing","equiptment","equipment",
            "excercise","exercise","existance","existence","experiance","experience",
            "familar","familiar","finaly","finally","foriegn","foreign",
            "gaurd","guard","garantee","guarantee","guarentee","guarantee",
            "grammer","grammar","harrass","harass","hieght","height",
            "heigth","height","immediatly","immediately","imediately","immediately",
            "independant","independent","intresting","interesting","intersting","interesting",
            "interupt","interrupt","lenght","length","liason","liaison",
            "libary","library","lisence","license","maintainance","maintenance",
            "millenium","millennium","minature","miniature","mischevious","mischievous",
            "neccesary","necessary","necesary","necessary","neice","niece",
            "ocasion","occasion","occassion","occasion","occurance","occurrence",
            "occuring","occurring","oppurtunity","opportunity","oportunity","opportunity",
            "parliment","parliament","persistant","persistent","posession","possession",
            "possesion","possession","prefered","preferred","presance","presence",
            "privelege","privilege","probaly","probably","professer","professor",
            "pronounciation","pronunciation","publically","publicly","questionaire","questionnaire",
            "recomend","recommend","reccomend","recommend","relevent","relevant",
            "religous","religious","remeber","remember","resistence","resistance",
            "responsability","responsibility","restaraunt","restaurant","resturant","restaurant",
            "rythm","rhythm","scedule","schedule","shedule","schedule",
            "sentance","sentence","similiar","similar","sincerly","sincerely",
            "speach","speech","strenght","strength","succesfully","successfully",
            "suprise","surprise","surprize","surprise","suprised","surprised",
            "tendancy","tendency","threshhold","threshold","truely","truly",
            "unforseen","unforeseen","unfortunatly","unfortunately","usefull","useful",
            "vaccum","vacuum","vegtable","vegetable","vehical","vehicle",
            "visable","visible","writting","writing","writen","written",
            "yesturday","yesterday","becomming","becoming","begginning","beginning",
            "beggining","beginning","runing","running","geting","getting",
            "stoped","stopped","tryed","tried","ofcourse","of course",
            "infact","in fact","aswell","as well","eachother","each other",
            "alittle","a little","atleast","at least","alrady","already",
            "allready","already","recieving","receiving","freinds","friends",
            "hapen","happen","diferent","different","elligible","eligible",
            "sucess","success","succes","success","sucessful","successful",
            "wouldve","would've","couldve","could've","shouldve","should've",
            "theyre","they're","theyve","they've","weve","we've",
            "youve","you've","youll","you'll","theyll","they'll",
            "hasnt","hasn't","havent","haven't","hadnt","hadn't",
            "arent","aren't","werent","weren't","theres","there's",
            "wheres","where's","heres","here's","reciving","receiving",
            "recieves","receives","beleive","believe","beleives","believes",
            "calender","calendar","wierdo","weirdo","accross","across",
            "agressively","aggressively","alchohol","alcohol","apparant","apparent",
            "assistent","assistant","bizzare","bizarre","brillant","brilliant",
            "cieling","ceiling","compatability","compatibility","completly","completely",
            "concensus","consensus","critisism","criticism","decison","decision",
            "disatisfied","dissatisfied","ecstacy","ecstasy","enterance","entrance",
            "entrepeneur","entrepreneur","exagerate","exaggerate","facinating","fascinating",
            "febuary","february","flourescent","fluorescent","gratefull","grateful",
            "greatful","grateful","happyness","happiness","humerous","humorous",
            "hygeine","hygiene","ignorence","ignorance","incidently","incidentally",
            "indispensible","indispensable","intellegent","intelligent","jewlery","jewelry",
            "knowlegable","knowledgeable","labratory","laboratory","largly","largely",
            "lazyness","laziness","mathmatics","mathematics","medcine","medicine",
            "medeval","medieval","mysterous","mysterious","naturaly","naturally",
            "nieghbor","neighbor","noticably","noticeably","ocurred","occurred",
            "ocurrence","occurrence","offical","official","paralell","parallel",
            "pasttime","pastime","peculier","peculiar","percieve","perceive",
            "perseverence","perseverance","personel","personnel","playwrite","playwright",
            "politican","politician","potatos","potatoes","practicly","practically",
            "presense","presence","proffesional","professional","promiss","promise",
            "propably","probably","quantaty","quantity","reccommend","recommend",
            "refrence","reference","religon","religion","repitition","repetition",
            "resemblence","resemblance","sandwhich","sandwich","seige","siege",
            "sieze","seize","sence","sense","shcool","school",
            "skillfull","skillful","sophmore","sophomore","souvenier","souvenir",
            "spagetti","spaghetti","stategy","strategy","straigth","straight",
            "stubborness","stubbornness","substancial","substantial","sucessor","successor",
            "sufficent","sufficient","suposed","supposed","supposably","supposedly",
            "temperture","temperature","temprature","temperature","tounament","tournament",
            "tradgedy","tragedy","transfered","transferred","tyrany","tyranny",
            "unecessary","unnecessary","unnecesary","unnecessary","valueable","valuable",
            "varient","variant","volonteer","volunteer","wensday","wednesday",
            "wendesday","wednesday","wellcome","welcome","wilfull","willful",
            "withold","withhold"
        };
        for (int i = 0; i < enSpellPairs.length; i += 2) {
            Map<String,String> m = COMMON_EN_TYPOS;
            // Because no value in these arrays is null, this is equivalent to putIfAbsent. Entries
            // already loaded from enPairs are never replaced.
            if (!m.containsKey(enSpellPairs[i])) m.put(enSpellPairs[i], enSpellPairs[i+1]);
        }
        // Lowest-priority layer. Its entries only fill keys missing from both arrays above,
        // because this loop runs after them.
        for (Map.Entry<String,String> e : EnglishTypos.all().entrySet()) {
            Map<String,String> m = COMMON_EN_TYPOS;
            // Keys from EnglishTypos are inserted unfolded, like the rest of the English map.
            if (!m.containsKey(e.getKey())) m.put(e.getKey(), e.getValue());
        }
    }

    static {
        // Spanish typos: {written (missing accent), correct (accented)}. Only the lookup
        // key is folded; the value keeps its accent.
        String[] esPairs = {
            "tambien", "también", "ademas", "además", "despues", "después",
            "aqui", "aquí", "alli", "allí", "ahi", "ahí", "asi", "así",
            "adios", "adiós", "quizas", "quizás", "ultimamente", "últimamente",
            "facil", "fácil", "dificil", "difícil", "rapido", "rápido",
            "util", "útil", "inutil", "inútil", "movil", "móvil", "pelicula", "película",
            "espanol", "español", "manana", "mañana", "senor", "señor",
            "senora", "señora", "companero", "compañero", "cumpleanos", "cumpleaños",
            "pequeno", "pequeño", "diseno", "diseño", "dueno", "dueño",
            "extrano", "extraño", "pequena", "pequeña", "espana", "españa",
            "informacion", "información", "atencion", "atención", "educacion", "educación",
            "situacion", "situación", "relacion", "relación", "organizacion", "organización",
            "comunicacion", "comunicación", "cancion", "canción", "corazon", "corazón",
            "razon", "razón", "conversacion", "conversación", "direccion", "dirección",
            "habitacion", "habitación", "reunion", "reunión", "aplicacion", "aplicación",
            "funcion", "función", "nacion", "nación", "estacion", "estación",
            "invitacion", "invitación", "pasion", "pasión", "presion", "presión",
            "excepcion", "excepción", "operacion", "operación", "produccion", "producción",
            "construccion", "construcción", "solucion", "solución", "tradicion", "tradición",
            "jamas", "jamás", "ojala", "ojalá", "porfavor", "por favor", "aveces", "a veces",
            "apesar", "a pesar", "osea", "o sea", "atravez", "a través", "haiga", "haya",
            "bamos", "vamos", "estubo", "estuvo", "estubieron", "estuvieron",
            "exelente", "excelente", "perdon", "perdón", "compania", "compañía",
            "tecnologia", "tecnología", "psicologia", "psicología", "biologia", "biología",
            "energia", "energía", "economia", "economía", "alegria", "alegría",
            "categoria", "categoría", "ingenieria", "ingeniería", "filosofia", "filosofía",
            "geografia", "geografía", "fotografia", "fotografía", "biografia", "biografía",
            "telefono", "teléfono", "numeros", "números", "todavia", "todavía",
            // high-frequency accent-heavy single words
            "dia", "día", "sabado", "sábado", "miercoles", "miércoles",
            "electrico", "eléctrico", "musico", "músico", "basico", "básico",
            "clasico", "clásico", "historico", "histórico", "politico", "político",
            "economico", "económico", "tipico", "típico", "unico", "único"
        };
        // Several corrections here are two words ("porfavor" becomes "por favor"), so callers
        // cannot assume a one-word replacement.
        for (int i = 0; i < esPairs.length; i += 2) {
            // The key is folded and the accented value is kept, so "tambien" is stored under its
            // folded form and returns "también". If two keys fold to the same string, the later
            // pair wins.
            COMMON_ES_TYPOS.put(foldUncached(esPairs[i]), esPairs[i + 1]);
        }
        // French typos: {written (unaccented / wrong spelling), correct (with accent / fix)}
        String[] frPairs = {
            "tres", "très", "deja", "déjà", "apres", "après", "etre", "être",
            "etait", "était", "etaient", "étaient", "ete", "été",
            "ecole", "école", "eleve", "élève", "equipe", "équipe",
            "etude", "étude", "etudes", "études", "etat", "état",
            "etranger", "étranger", "elle-meme", "elle-même", "lui-meme", "lui-même",
            "aujourdhui", "aujourd'hui", "aujourd'hui", "aujourd'hui", "quelquun", "quelqu'un",
            "jusquau", "jusqu'au", "pourqoui", "pourquoi", "pourquio", "pourquoi",
            "bonjoure", "bonjour", "bonjuor", "bonjour", "merci beaucoup", "merci beaucoup",
            "beacoup", "beaucoup", "beaucou", "beaucoup", "baucoup", "beaucoup",
            "vraiement", "vraiment", "vraimant", "vraiment",
            "evidement", "évidemment", "evidemment", "évidemment",
            "completement", "complètement",
            "probleme", "problème", "problemes", "problèmes",
            "systeme", "système", "theatre", "théâtre", "arret", "arrêt",
            "fenetre", "fenêtre", "tete", "tête", "fete", "fête",
            "foret", "forêt", "interet", "intérêt", "hopital", "hôpital",
            "role", "rôle", "plutot", "plutôt", "bientot", "bientôt",
            "ca va", "ça va", "francais", "français", "francaise", "française",
            "garcon", "garçon", "lecon", "leçon", "facon", "façon",
            "recu", "reçu", "decu", "déçu", "ca", "ça", "voila", "voilà",
            "colere", "colère",
            "mere", "mère", "pere", "père", "frere", "frère",
            "soeur", "sœur", "coeur", "cœur", "oeuvre", "œuvre", "oeil", "œil",
            "soeurs", "sœurs", "coeurs", "cœurs", "oeuvres", "œuvres",
            "oeuf", "œuf", "oeufs", "œufs", "voeu", "vœu", "voeux", "vœux",
            "noeud", "nœud", "boeuf", "bœuf", "cest", "c'est", "jai", "j'ai",
            "quil", "qu'il", "daccord", "d'accord", "cetait", "c'était",
            "jetais", "j'étais", "jaime", "j'aime", "sil", "s'il",
            "nest", "n'est", "jusqua", "jusqu'à",
            "developpement", "développement", "dévelopement", "développement",
            "developper", "développer",
            "telephone", "téléphone", "numero", "numéro", "societe", "société",
            "securite", "sécurité", "qualite", "qualité",
            "realite", "réalité", "liberte", "liberté", "verite", "vérité",
            "identite", "identité", "activite", "activité",
            "universite", "université", "difficulte", "difficulté",
            "possibilite", "possibilité", "generalement", "généralement",
            "reponse", "réponse", "repondre", "répondre",
            "message recu", "message reçu", "desole", "désolé", "desolee", "désolée",
            "mauvaie", "mauvaise", "diférent", "différent", "diferent", "différent",
            "different", "différent", "interessant", "intéressant", "interessante", "intéressante",
            "enchante", "enchanté", "ecouter", "écouter", "ecrire", "écrire",
            "ecrit", "écrit", "eviter", "éviter", "presenter", "présenter",
            "preferer", "préférer", "prefere", "préféré",
            "premiere", "première", "derniere", "dernière", "entiere", "entière",
            "maniere", "manière", "matiere", "matière", "lumiere", "lumière",
            "riviere", "rivière", "frontiere", "frontière",
            "grace", "grâce", "ame", "âme", "gout", "goût",
            "diner", "dîner", "ile", "île", "maitre", "maître",
            "connaitre", "connaître", "paraitre", "paraître",
            "naitre", "naître", "reussir", "réussir", "reussi", "réussi",
            "reveil", "réveil", "reunion", "réunion",
            "region", "région", "decision", "décision", "decider", "décider",
            "demain matin", "demain matin", "mecontent", "mécontent",
            "medecin", "médecin", "medicament", "médicament",
            "memoire", "mémoire", "menage", "ménage",
            "cinema", "cinéma", "bebe", "bébé", "cafe", "café",
            "ecran", "écran", "energie", "énergie",
            "annee", "année", "annees", "années", "journee", "journée",
            "soiree", "soirée", "idee", "idée", "idees", "idées",
            "arrivee", "arrivée", "entree", "entrée",
            "denree", "denrée", "armee", "armée", "musee", "musée",
            "lycee", "lycée"
        };
        // The equality test compares the unfolded strings. "aujourd'hui" mapped to itself and
        // "merci beaucoup" mapped to itself are dropped. "ca va", "message recu" and "demain
        // matin" are dropped for their space, while "ca" becomes "ça" and is kept. A pair such as
        // "evidemment" to "évidemment" differs as written, so it is stored.
        for (int i = 0; i < frPairs.length; i += 2) {
            // Fold the storage key only; keep the accented corrected word as the value.
            // Identical pairs and multi-word keys are skipped.
            if (!frPairs[i].equals(frPairs[i + 1]) && frPairs[i].indexOf(' ') < 0) {
                // Only single-word, non-identity pairs reach this point. Keys that fold to the
                // same string keep the later correction, so the order of the array decides such
                // collisions.
                COMMON_FR_TYPOS.put(foldUncached(frPairs[i]), frPairs[i + 1]);
            }
        }
        // Hindi typos: {written (wrong/alt spelling), correct}
        String[] hiPairs = {
            "कृप्या", "कृपया", "परिक्षा", "परीक्षा", "बिमार", "बीमार",
            "उज्जवल", "उज्ज्वल", "अत्याधिक", "अत्यधिक", "आर्शीवाद", "आशीर्वाद",
            "आशिर्वाद", "आशीर्वाद", "श्रीमति", "श्रीमती", "पूर्ती", "पूर्ति",
            "निरिक्षण", "निरीक्षण", "प्रतिक्षा", "प्रतीक्षा",
            "सुचना", "सूचना", "शुभकामनाए", "शुभकामनाएँ",
            "धन्यवाद्", "धन्यवाद", "ब्रम्हा", "ब्रह्मा", "अतिथी", "अतिथि",
            "प्रार्थाना", "प्रार्थना", "कार्यकृम", "कार्यक्रम"
        };
        // Keys are Devanagari strings and are folded like the other non-English tables.
        for (int i = 0; i < hiPairs.length; i += 2) {
            // The folded key is stored and the value is kept as written, so lookups must fold
            // their input the same way.
            COMMON_HI_TYPOS.put(foldUncached(hiPairs[i]), hiPairs[i + 1]);
        }
        // Arabic typos: folded typed form -> corrected value as written.
        String[] arPairs = {
            // extra alef after the first letter
            "\u0644\u0627\u0643\u0646", "\u0644\u0643\u0646",
            "\u0647\u0627\u0630\u0627", "\u0647\u0630\u0627",
            "\u0647\u0627\u0630\u0647", "\u0647\u0630\u0647",
            "\u0630\u0627\u0644\u0643", "\u0630\u0644\u0643",
            "\u0643\u0630\u0627\u0644\u0643", "\u0643\u0630\u0644\u0643",
            "\u0627\u0648\u0644\u0627\u0626\u0643", "\u0623\u0648\u0644\u0626\u0643",
            "\u0627\u0648\u0644\u0627\u0621\u0643", "\u0623\u0648\u0644\u0626\u0643",
            // doubled lam
            "\u0627\u0644\u0644\u0630\u064a", "\u0627\u0644\u0630\u064a",
            "\u0627\u0644\u0644\u062a\u064a", "\u0627\u0644\u062a\u064a",
            // phrases written as one word
            "\u0645\u0627\u0634\u0627\u0621\u0627\u0644\u0644\u0647", "\u0645\u0627 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647",
            "\u0627\u0646\u0634\u0627\u0621\u0627\u0644\u0644\u0647", "\u0625\u0646 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647",
            // missing waw after hamza
            "\u0645\u0633\u0624\u0644", "\u0645\u0633\u0624\u0648\u0644",
            "\u0627\u0644\u0645\u0633\u0624\u0644", "\u0627\u0644\u0645\u0633\u0624\u0648\u0644",
            // teh marbuta for heh
            "\u0627\u0644\u0644\u0629", "\u0627\u0644\u0644\u0647",
            // extra alef, with suffixes and prefixes
            "\u0644\u0627\u0643\u0646\u0647", "\u0644\u0643\u0646\u0647",
            "\u0644\u0627\u0643\u0646\u0647\u0627", "\u0644\u0643\u0646\u0647\u0627",
            "\u0647\u0627\u0643\u0630\u0627", "\u0647\u0643\u0630\u0627",
            "\u0647\u0627\u0630\u064a\u0646", "\u0647\u0630\u064a\u0646",
            "\u0644\u0627\u0643\u0646\u064a", "\u0644\u0643\u0646\u064a",
            "\u0644\u0627\u0643\u0646\u0646\u064a", "\u0644\u0643\u0646\u0646\u064a",
            "\u0647\u0627\u0630\u0627\u0646", "\u0647\u0630\u0627\u0646",
            "\u0644\u0630\u0627\u0644\u0643", "\u0644\u0630\u0644\u0643",
            "\u0628\u0630\u0627\u0644\u0643", "\u0628\u0630\u0644\u0643",
            "\u0648\u0630\u0627\u0644\u0643", "\u0648\u0630\u0644\u0643"
        };
        // Some corrections here contain spaces, because a run-together phrase is split into
        // separate words.
        for (int i = 0; i < arPairs.length; i += 2) {
            // The folded key is stored and the value is kept exactly as written, including any
            // hamza forms and spaces. If two typed forms fold alike, the later pair overwrites the
            // earlier one.
            COMMON_AR_TYPOS.put(foldUncached(arPairs[i]), arPairs[i + 1]);
        }
    }
}
