package com.bradato.test;

/**
 * Holds common multi-language test data for unit tests.
 */
public class MultiLanguageTestData {
  // English
  public static final String INPUT_EN_1 = "The quick brown fox jumps over the lazy dog.";
  /**
   * Several sentences in one string, with escaped double quotes inside sentences, decimal figures
   * such as 1.7pc that contain periods which do not end a sentence, abbreviations in capitals, a
   * hyphenated word and a trailing space after the final period.
   */
  public static final String INPUT_EN_2 = "This week, the Bank of England cut its forecasts for economic growth in the UK, "
      + "with the governor Mervyn King saying growth in the near-term will be \"subdued\". Separately on Friday, data showed "
      + "producer output prices, the prices charged by manufacturers for their goods, rose 1.7pc for the year, compared with "
      + "2pc in June and below forecasts for a 2.1pc increase. This was the lowest rate since October 2009. Input prices, the "
      + "prices paid by manufacturers for their raw materials, rose 1.3pc on the month, though there were still 2.4pc lower "
      + "than a year ago, compared with forecasts for an annual decline of 1.5pc. Howard Archer, chief UK and European "
      + "economist at IHS Global Insight, said the producer price data was \"largely benign\" in July. ";

  // Deutsch
  public static final String DE_COMPOUND_1 = "M\u00fclleimer";
  /**
   * Contains one non-ASCII letter given as an escape, so splitting it has to work on chars beyond
   * ASCII.
   */
  public static final String DE_COMPOUND_2 = "Gro\u00dfeltern";
  /**
   * A lowercase compound of two parts, "luft" and "leer".
   */
  public static final String DE_COMPOUND_3 = "luftleer";
  /**
   * Joins "Wasch" and "maschine"; the second part is a noun that appears in lowercase inside the
   * compound.
   */
  public static final String DE_COMPOUND_4 = "Waschmaschine";
  /**
   * Short compound of "Vor" and "ort"; with so few letters, a splitter that needs a minimum part
   * length may leave it whole.
   */
  public static final String DE_COMPOUND_5 = "Vorort";
  /**
   * A lowercase verb made of "runter" and "springen".
   */
  public static final String DE_COMPOUND_6 = "runterspringen";
  /**
   * Two lowercase adjectives, "hell" and "blau", joined.
   */
  public static final String DE_COMPOUND_7 = "hellblau";
  /**
   * Joins "Hand" and "schuh"; both parts are also words on their own.
   */
  public static final String DE_COMPOUND_8 = "Handschuh";
  public static final String INPUT_DE_1 = "Die nieders\u00e4chsische CDU\u00a0ger\u00e4t in die Kritik: Nach Informationen des "
      + "NDR wurde die fr\u00fchere Mitgliederzeitschrift durch ein fragw\u00fcrdiges Modell finanziert. Damals war Christian "
      + "Wulff noch Landeschef. Verlag und Partei weisen\u00a0die\u00a0Vorw\u00fcrfe zur\u00fcck. ";
  /**
   * Starts with the same text as INPUT_DE_1, written out again as a literal rather than referring
   * to it. Paragraphs follow, split by "\n", most with a space before the break and one with two.
   * Numbers such as 10.000 and 250.000 use a period as the thousands separator, and words are
   * joined by hyphens. One sentence ends with a period followed by the next word with no space
   * between them. A short line without a final period sits among the paragraphs, and the text ends
   * with "\n".
   */
  public static final String INPUT_DE_2 = "Die nieders\u00e4chsische CDU\u00a0ger\u00e4t in die Kritik: Nach Informationen des "
      + "NDR wurde die fr\u00fchere Mitgliederzeitschrift durch ein fragw\u00fcrdiges Modell finanziert. Damals war Christian "
      + "Wulff noch Landeschef. Verlag und Partei weisen\u00a0die\u00a0Vorw\u00fcrfe zur\u00fcck. \n"
      + "Hamburg - F\u00fcr Unmut sorgt das Finanzierungsmodell einer CDU-Mitgliederzeitschrift in Niedersachsen. Hintergrund ist der Vertrag f\u00fcr das bis 2010 erschiene \"Magazin f\u00fcr Niedersachsen\", den die Niedersachsen-CDU nach NDR-Informationen 2005 mit einem parteinahen Verlag schloss.  \n"
      + "Der Deal: Die CDU bekam das Heft weitgehend kostenlos und musste nur die Redaktionstexte beisteuern. Der Verlag lie\u00df das Magazin drucken und an die Mitglieder verschicken - daf\u00fcr durfte er die Anzeigenerl\u00f6se behalten. Die waren laut NDR ungew\u00f6hnlich hoch: Eine Seite kostete um die 10.000 Euro. Die Anzeigenerl\u00f6se lagen laut NDR Info bei bis zu 250.000 Euro pro Ausgabe. Der von den Christdemokraten beauftragte Kleinverlag hatte dagegen nur Druck- und Versandkosten von einigen zehntausend Euro pro Ausgabe. \n"
      + "Damals f\u00fchrte noch Christian Wulff, der heutige Bundespr\u00e4sident, die Landespartei. Er steht seit Wochen wegen umstrittener Hausdarlehen und seinem Umgang mit Medien in der Kritik."
      + "Unter den Werbekunden des Parteimagazins waren auch Firmen von Wulffs Freunden, wie der NDR weiter berichtet: \n"
      + "Der Verlag wiederum zahlte nach eigenen Angaben vergleichsweise hohe Provisionen an Anzeigenwerber. \n"
      + "Raffinierte Konstruktion \n"
      + "Der D\u00fcsseldorfer Parteienrechtsexperte Roland Schmidt nannte den Vertrag zwischen CDU und Verlag eine \"raffinierte Konstruktion, um die gesetzlichen Voraussetzungen zu umgehen\". Die Vereinbarung sei zwar offenbar nicht rechtswidrig. Da die Partei letztlich durch das Magazin auch von den hohen Anzeigenpreisen profitiert habe, habe das Verlagsmodell aber gleich gegen drei Ziele des Parteiengesetzes versto\u00dfen, sagte Schmidt. \n";

  // Japanese
  public static final String INPUT_JA_1 = "\u30ec\u30f3\u30b8\u5185\u3067\u306e\u52d5\u304d\u306b\u3068\u3069\u307e\u3063\u305f\u3002\u30ec\u30f3\u30b8\u5185\u3067\u306e\u52d5\u304d\u306b\u3068\u3069\u307e\u3063\u305f\u3002\u30ec\u30f3\u30b8\u5185\u3067\u306e\u52d5\u304d\u306b\u3068\u3069\u307e\u3063\u305f\u3002";

  // Korean
  public static final String INPUT_KO_1 = "\ub0b4\uac00 \ud55c\uad6d\uc73c\ub85c \uac14.";
  public static final String INPUT_KO_2 = "\ub97c \ub354\uc6b1 \ud655\uace0\ud788 \ud560 \uc218 \uc788\uac8c \ub3fc \uc774 \ub300\ud1b5\ub839\uc758\u00a0\uad6d\uc815"
      + "\u00a0\uc6b4\uc601\uc5d0 \ub3c4\uc6c0\uc774 \ub420 \uac83\uc73c\ub85c \ubcf4\uc778\ub2e4. \uacbd\ubd81\u00a0\uc601\uc591\u00a0\ucd9c\uc2e0\uc778 \uc774 "
      + "\ub2f9\uc120\uc790\ub294 \uc5ec\ub7ec \ucc28\ub840 \uc625\uace0\ub97c \uce58\ub978 \uc7ac\uc57c \uc6b4\ub3d9\uac00 \ucd9c\uc2e0\uc73c\ub85c 2007\ub144 "
      + "\ud55c\ub098\ub77c\ub2f9 \ub300\uc120 \ud6c4\ubcf4 \uacbd\uc120\uacfc \ubcf8\uc120 \ub54c "
      + "\uc774\uba85\ubc15 \ucea0\ud504\uc758 \uc88c\uc7a5\uc744 \ub9e1\uc544 \uc120\uac70\uc6b4\ub3d9\uc744 \uc9c4\ub450\uc9c0\ud718\ud558\uba74\uc11c "
      + "\ucd5c\uace0 \uc2e4\uc138\ub85c \uae09\ubd80\uc0c1\ud588\ub2e4. 1996\ub144 15\ub300 \ucd1d\uc120\uc744 \uc55e\ub450\uace0 \uc2e0\ud55c\uad6d\ub2f9"
      + "\uc5d0 \uc785\ub2f9\ud55c \ub4a4 \uc740\ud3c9\uc744\uc5d0\uc11c \uc138 \ucc28\ub840 \uc5f0\uc18d \ub2f9\uc120\ub418\ub294 \ub4f1 \uc2b9\uc2b9"
      + "\uc7a5\uad6c\ud558\ub2e4 2008\ub144 18\ub300 \ucd1d\uc120\uc5d0\uc11c \ucc3d\uc870\ud55c\uad6d\ub2f9 \ubb38\uad6d\ud604 \ud6c4\ubcf4\uc5d0\uac8c "
      + "\ud328\ud558\uace0 10\uac1c\uc6d4\uac04 \uc678\uad6d\u00a0\uc0dd\ud65c\uc744 \ud558\ub294 \ub4f1 \u2018\uc2dc\ub828\u2019\uc744 \uacaa\uc5c8\ub2e4. "
      + "\uc774 \ub2f9\uc120\uc790\ub294 \uc774\ubc88 \uc120\uac70\uc6b4\ub3d9 \uae30\uac04 \ub0b4\ub0b4 \ub2f9\uc758 \ub300\uaddc\ubaa8 \uc9c0\uc6d0 \uc720\uc138\ub97c "
      + "\uac70\ubd80\ud558\uace0 \u2018\ub098\ud640\ub85c \uc120\uac70\uc6b4\ub3d9\u2019\uc744 \ud3bc\ucce4\ub2e4. \uadf8\ub294 \u201c\ucca0\uc800\ud558\uac8c "
      + "\uc678\ub85c\uc6b0\ub9ac \ub9cc\ud07c \uc800 \ud63c\uc790 \ud558\uaca0\ub2e4\u201d\uace0 \uacb0\uc5f0\ud55c \uc758\uc9c0\ub97c \ubcf4\uc774\uae30\ub3c4"
      + "\u00a0\ud588\ub2e4. \uc57c\uad8c\uc774 \ub9c9\ud310 \ud6c4\ubcf4 \ub2e8\uc77c\ud654\uc5d0\u00a0\uc131\uacf5\ud558\uba74\uc11c \uc704\uae30\ub97c "
      + "\ub9de\ub294 \ub4ef\ud588\uc73c\ub098 \uc9c0\uc5ed\uad6c\ubbfc\ub4e4\uc740 \ub2e4\uc2dc \ud55c\ubc88 \uadf8\uc5d0\uac8c \uae30\ud68c\ub97c \uc92c\ub2e4.";

  // Danish
  public static final String INPUT_DA_1 = "Foto det formodede f\u00f8dehus, hj\u00f8rnet Hans Jensensstr\u00e6de og "
      + "Bangs Boder.Sk\u00f8nt H. C. Andersens barndomsomgivelser var meget fattige, blev de i hans rige fantasi solbeskinnede. "
      + "Der findes en mandtalsliste fra nogle f\u00e5 \u00e5r H. C. Andersens f\u00f8dsel. Den er 1801 og den giver klare "
      + "oplysninger om, hvor mange der boede Odense og hvad de var besk\u00e6ftigede. Den omfatter 1199 husstande. Hvis man "
      + "fordeler disse erhverv, f\u00e5r man 102 embeds- og bestillingsm\u00e6nd, 26 officerer, 12 der besk\u00e6ftiger sig med "
      + "immaterielle erhverv, 81 som lever handel, 36 v\u00e6rtshusholdere, 460 h\u00e5ndv\u00e6rkere, 39 avlsm\u00e6nd og "
      + "urtem\u00e6nd, 121 soldater, 97 daglejere, 139 enlige kvinder og almissemedlemmer, 29 pensionister og rentenydere. ";

  // Simplified Chinese
  public static final String INPUT_ZH_1 = "\u548c\u6bdb\u6cfd\u4e1c <<\u91cd\u4e0a\u4e95\u5188\u5c71>>. \u4e25\u6c38\u6b23, "
      + "\u4e00\u4e5d\u516b\u516b\u5e74. \u4e45\u6709\u5f52\u5929\u613f \u7ec8\u8fc7\u9b3c\u95e8\u5173 \u5343\u91cc\u6765\u5bfb"
      + "\u5f52\u5bbf \u6625\u534e\u53d8\u82cd\u989c \u5230\u5904\u7fa4\u9b54\u4e71\u821e \u66f4\u6709\u5996\u96fe\u76d8\u7ed5 "
      + "\u6697\u9053\u5165\u9634\u95f4 \u8fc7\u4e86\u960e\u738b\u6bbf \u9669\u5904\u4e0d\u987b\u770b \u98ce\u96f7\u52a8 \u65cc"
      + "\u65d7\u594b \u5fc6\u4eba\u5bf0 \u516b\u5341\u4e09\u5e74\u8fc7\u53bb \u5f39\u6307\u4e00\u6325\u95f4 \u4e2d\u539f\u5343\u519b"
      + "\u9010\u848b \u57ce\u697c\u4e07\u4f17\u68c0\u9605 \u8912\u8d2c\u6ee1\u8f7d\u8fd8 \u4e16\u4e0a\u65e0\u96be\u4e8b \u53ea\u6015"
      + "\u6211\u766b\u75eb";

  // Italian
  public final static String INPUT_IT_1 = "L\u2019Udinese pesca, dunque, lo Sporting Braga dall\u2019urna di Nyon in vista del preliminare"
      + " (andata il 22 in Portogallo, ritorno il 28 a Udine) e Francesco Guidolin non fa i salti di gioia, anzi. \"Sar\u00e0 dura, e per"
      + " certi versi, secondo me, ancora pi\u00f9 difficile dello scorso anno - ha spiegato il tecnico dei friulani - perch\u00e9 \u00e8 "
      + "vero che dodici mesi fa abbiamo incontrato una big come l'Arsenal, ma \u00e8 altrettanto vero che loro non erano al top e "
      + "resto convinto che se noi fossimo stati nelle migliori condizioni avremmo staccato il pass per i gironi. Cosa ci ha insegnato "
      + "quel preliminare? Che questa volta dobbiamo arrivare al doppio appuntamento al massimo della condizione possibile\". ";
}
