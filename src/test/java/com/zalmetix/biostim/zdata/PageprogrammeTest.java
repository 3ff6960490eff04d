package com.zalmetix.biostim.zdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PageprogrammeTest {

	// Une cellule de page de programmes.csv : clés:valeurs séparées par « ; »
	@Test
	void lectureDUneCelluleDePage() {
		Programme prog = new Programme();
		// duree keeps the text after its first colon: 15:00 is 15 × 60 = 900 s.
		Pageprogramme stim = new Pageprogramme("type:stim;nbvoie:2;freq:35;largeur:300;ttravail:6,5;trepos:12;tmontee:1;tdescente:1;freq2:40;duree:15:00;next:2", prog, 1, 5);
		assertEquals(Pageprogramme.typeStim, stim.getType());
		assertEquals(2, stim.getNbVoie());
		assertEquals(6.5, stim.getTtravail()); // virgule décimale
		assertEquals(40, stim.getFreq2());
		assertEquals(900, stim.getDuree()); // mm:ss
		assertEquals(2, stim.getNext());

		// rampes données avant les temps de travail, comme le conseille setTtravail ; la voie 2 sans ttravail2
		Pageprogramme rampes = new Pageprogramme("type:stim;tmontee:1;tdescente:2;ttravail:6;tmontee2:1,5;freq:40", prog, 4, 5);
		assertEquals(2, rampes.getTdescente());
		assertEquals(1.5, rampes.getTmontee2());
		assertEquals(40, rampes.getFreq()); // la suite de la page est lue

		Pageprogramme bfb = new Pageprogramme("type:bfb;voiep;profil:pics;trepos:5;animation:5;info:info_pics", prog, 2, 5);
		assertEquals(Pageprogramme.typeBFB, bfb.getType());
		// voiep is a key with no value.
		assertEquals(2, prog.getVoieBFB1()); // voiep : voie de pression du programme
		assertEquals(5, prog.choixBFB);
		assertEquals("pics", bfb.profilName);
		assertEquals("info_pics", bfb.getInfo());

		// 3:5 gives one motif with 3 pics and a repos of 5.
		Pageprogramme cs = new Pageprogramme("type:concatsimple;concatsimple:3:5", prog, 3, 5);
		assertEquals(Pageprogramme.typeConcatSimple, cs.getType());
		assertEquals(3, cs.motifs.get(0).nbPic);
		assertEquals(5, cs.motifs.get(0).repos);
	}

	// L'intensité maximale d'un motif de stimulation borne l'amplitude de la page
	@Test
	void intensiteMaximaleDuMotif() {
		assertEquals(100, Pageprogramme.getImax(50, 300));
		// 80 / √0.8 is about 89.44, reported as 89.
		assertEquals(89, Pageprogramme.getImax(1000, 400)); // 80 / racine(0,8)
		assertEquals(0, Pageprogramme.getImax(2000, 300)); // impulsions plus longues que la période
	}
}
