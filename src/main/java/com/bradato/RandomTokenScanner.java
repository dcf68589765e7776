package com.bradato;

import com.bradato.connector.AbstractScanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.BradatoLogger;

import java.util.Random;
import java.util.UUID;

/**
 * A scanner that will generate random tokens to use in testing indexing.
 * A configurable number of documents can be generated.  Each document will have a
 * title value containing between 1 and 4 randomly selected tokens as well as a text
 * value containing random tokens up to the desired size of the text value.  Tokens
 * are composed of random characters with codes from 65 ('A') to 128.  
 * 
 * If {@link #setDocIdPrefix} is called with a non-null value, then
 * each document will have an ID of <code>"docIdPrefix-{index}"</code> where
 * <code>{index}</code> is a number from 0 to numDocuments - 1. 
 */
public class RandomTokenScanner extends AbstractScanner {

	private int numDocuments = 10;
	private int kilobytesPerDocument = 10;
	private int numUniqueTokens = 50000;
	private int randomSeed = 74565;
	private String docIdPrefix = null;
	private Random rnd;
	
	private final static BradatoLogger log = BradatoLogger.getLogger(RandomTokenScanner.class);
	
	public void start() throws BradatoException {
		// Measured in characters, not encoded bytes. The text grows until it reaches at least this
		// length, e.g. 10 gives 10240 characters plus part of one token.
		long targetSize = this.kilobytesPerDocument * 1024;
		
		// Seeded on every start, so the same seed reproduces the same tokens and documents.
		rnd = new Random(randomSeed);
		if(docIdPrefix == null){
			// The generated prefix is stored, so later starts on this instance reuse it.
			docIdPrefix = UUID.randomUUID().toString();
		}
		// numUniqueTokens must be positive, because Random.nextInt rejects a bound of zero or
		// less.
		String[] tokens = generateTokens(numUniqueTokens);
		log.info("starting random doc generation");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numDocuments; i++) {
			IngestDocument doc = new IngestDocument(docIdPrefix + '-' + i);
			// Titles get 1 to 4 tokens.
			int titleSize = 1 + rnd.nextInt(4);
			for (int j = 0; j < titleSize; j++) {
				sb.append(tokens[rnd.nextInt(numUniqueTokens)]);
				sb.append(' ');
			}
			doc.addValue("title", sb.toString());
			// The builder is reused, so it must be cleared between the title and the text.
			sb.setLength(0);
			while (sb.length() < targetSize) {
				sb.append(tokens[rnd.nextInt(numUniqueTokens)]);
				// Tokens can be empty, but the appended space always grows the text, so this loop
				// terminates.
				sb.append(' ');
			}
			doc.addValue("text", sb.toString());
			sb.setLength(0);
			feed(doc);
		}
	}

	/**
	 * Generate some random tokens to be used in the generated documents
	 * 
	 * @param number number of tokens to generate
	 * @return an array of the generated tokens.
	 */
	private String[] generateTokens(int number) {
		log.info("Generating %d tokens", number);
		String[] res = new String[number];
		for (int i = 0; i < number; i++) {
			StringBuilder sb = new StringBuilder();
			//be careful how big this number is.  we are building words by choosing
			//random ASCII characters.  large numbers of characters can create a 
			//problem with characters that don't normally appear in text (punctuation characters for example).
			int letters = rnd.nextInt(15); //don't create super long words.  
			for (int j = 0; j < letters; j++) {
				// Character codes run from 65 ('A') to 128 inclusive.
				sb.append((char)('A' + rnd.nextInt(64)));
			}
			res[i] = sb.toString();
		}
		return res;
	}

	public int getNumDocuments() {
		return numDocuments;
	}

	/**
	 * Sets the number of documents that will be generated.  Defaults to 10.
	 */
	public void setNumDocuments(int numDocuments) {
		this.numDocuments = numDocuments;
	}

	public int getKilobytesPerDocument() {
		return kilobytesPerDocument;
	}

	/**
	 * Set the approximate size of each document
	 * 
	 * @param kilobytesPerDocument size in KB.  defaults to 10.
	 */
	public void setKilobytesPerDocument(int kilobytesPerDocument) {
		this.kilobytesPerDocument = kilobytesPerDocument;
	}

	public int getNumUniqueTokens() {
		return numUniqueTokens;
	}

	/**
	 * The number of unique tokens to generate and assign to a document
	 * 
	 * @param numUniqueTokens defaults to 50000.
	 */
	public void setNumUniqueTokens(int numUniqueTokens) {
		this.numUniqueTokens = numUniqueTokens;
	}

	public int getRandomSeed() {
		return randomSeed;
	}

	/**
	 * Seed for the random number generator.
	 * 
	 * @param randomSeed 
	 */
	public void setRandomSeed(int randomSeed) {
		this.randomSeed = randomSeed;
	}

	public String getDocIdPrefix() {
		return docIdPrefix;
	}

	/**
	 * Set a prefix for the doc id.  Defaults to a UUID.
	 * 
	 * @param docIdPrefix
	 */
	public void setDocIdPrefix(String docIdPrefix) {
		this.docIdPrefix = docIdPrefix;
	}

	
	
	
}
