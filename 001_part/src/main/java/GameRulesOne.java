/*
 * Runs the server side of a 108-card shedding game: dealing, checking each move, tracking whose
 * turn it is, pending draw penalties, play direction, and end-of-round scoring. Cards are decimal
 * strings kept in two Vectors. cardsUnused is the draw pile, taken from index 0. cardsPlayed is
 * the discard pile, whose last element is the top card. Connections, nicknames and broadcasting
 * come from the JOneServer instance, and turn changes are announced through a status string. A
 * round starts via checkReady and startNewGame, moves arrive through checkAction and
 * handlePlayerAction, and a round closes through sendGameWon or gameEnd, which reset the shared
 * turn fields.
 */
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Vector;

class GameRulesOne {
    /**
     * Colored cards use blocks of 14 codes: red 0-13, yellow 14-27, blue 28-41, green 42-55.
     * Inside a block, offsets 0-9 are the faces, 10 is draw-two, 11 reverses direction, 12 is skip
     * and 13 is blank. So code%14 gives the face regardless of color; for example RED_7=7 and
     * BLUE_7=35 both give 7.
     */
    static final short RED_0=0;  				static final short RED_1=1;  				static final short RED_2=2;  				static final short RED_3=3;  				static final short RED_4=4;
    static final short RED_5=5;  				static final short RED_6=6;  				static final short RED_7=7;  				static final short RED_8=8;  				static final short RED_9=9;
    static final short RED_DRAWTWO=10;  		static final short RED_LEFTRIGHT=11;		static final short RED_SKIP=12;  			static final short RED_BLANK=13;
    static final short YELLOW_0=14;  			static final short YELLOW_1=15;  			static final short YELLOW_2=16;  			static final short YELLOW_3=17;  			static final short YELLOW_4=18;
    static final short YELLOW_5=19;  			static final short YELLOW_6=20;  			static final short YELLOW_7=21;  			static final short YELLOW_8=22;  			static final short YELLOW_9=23;
    static final short YELLOW_DRAWTWO=24;  		static final short YELLOW_LEFTRIGHT=25;  	static final short YELLOW_SKIP=26;			static final short YELLOW_BLANK=27;
    static final short BLUE_0=28; 				static final short BLUE_1=29;   			static final short BLUE_2=30;  				static final short BLUE_3=31;  				static final short BLUE_4=32;
    static final short BLUE_5=33;  				static final short BLUE_6=34;  				static final short BLUE_7=35;  				static final short BLUE_8=36;  				static final short BLUE_9=37;
    static final short BLUE_DRAWTWO=38;  		static final short BLUE_LEFTRIGHT=39;		static final short BLUE_SKIP=40;  			static final short BLUE_BLANK=41;
    static final short GREEN_0=42;  			static final short GREEN_1=43;  			static final short GREEN_2=44;  			static final short GREEN_3=45;  			static final short GREEN_4=46;
    static final short GREEN_5=47;  			static final short GREEN_6=48;  			static final short GREEN_7=49;  			static final short GREEN_8=50;  			static final short GREEN_9=51;
    static final short GREEN_DRAWTWO=52;  		static final short GREEN_LEFTRIGHT=53;  	static final short GREEN_SKIP=54;  			static final short GREEN_BLANK=55;
    /**
     * A wild played with a color wish arrives as the wild code plus that color's BLANK code, so it
     * is always above BACK. For example, CHOOSECOLOR+BLUE_BLANK is 56+41=97 and
     * DRAWFOUR+YELLOW_BLANK is 57+27=84. BACK sent as an action means "draw a card".
     */
    static final short CHOOSECOLOR=56;			static final short DRAWFOUR=57;  			static final short SELECT=58;  				static final short BACK=59;
    /**
     * Number of cards dealt to each connection by setPlayerCards.
     */
    private final short PLAYER_CARDS=7;
    /**
     * Nickname of the previous round's starter; startNewGame redraws its random pick until it
     * differs from this.
     */
    private String lastStartPlayer="Unknown";
    private String playerNowPlaying="Unknown";
    /**
     * Draw penalty waiting for the current player. setActivePlayer adds draw values to it, and
     * each BACK answered while it is positive lowers it by one.
     */
    private int cardsToDraw=0;
    /**
     * Top card exactly as it was played, so it may hold an encoded wish value such as 97; -1 when
     * no round is running.
     */
    private int lastPlayedCard=-1;
    private boolean playerDirectionRight=true;
    private boolean isPlaying=false;
    /**
     * Real card codes (wish offset removed) as strings, oldest first; the last element is the card
     * on top.
     */
    private Vector cardsPlayed = new Vector();
    private Vector cardsUnused = new Vector();
    /**
     * Indexed by real card code 0-59: number cards score their face value, action cards 20,
     * CHOOSECOLOR 50, DRAWFOUR 70, the rest 0.
     */
    private int[] cardPoints=new int[60]; //Wir haben 60 Karten auf die wir einen Wert setzen können
    private boolean lastMoveAllowed=true;
    /**
     * Rule bit mask copied from the server at round start and tested against RULE_ALLCARDS and
     * RULE_CUMULATECARDS.
     */
    private long gameRules=0;
    private JOneServer mainClass=null;
    /**
     * Used only by randomInt to pick the starter; pile shuffles use Collections.shuffle with its
     * default source.
     */
    private SecureRandom sr = new SecureRandom();

    GameRulesOne(JOneServer m)  {
        mainClass=m;
        fillCardPoints();
    }

    /**
     * Handles a connection that leaves. A player's hand goes back into the draw pile, which can
     * end the round through checkRunningGame. If the leaver held the turn, the turn moves to the
     * next player without a skip, and a status goes out that carries the pending draw count over
     * to them.
     */
    void handleLeavingPlayer(Connection you) {
        if (you.isPlaying()) {
            addUnusedCards(you.getCards());

            if (playerNowPlaying.equals(you.getNickName())) {
                //Fall: Spieler war am Zug, nun weg
                this.playerNowPlaying=getNextPlayer(false);
                you.stopPlaying();
                this.sendGameStatus(this.cardsToDraw);
                if (JOneServer.DEBUG) {mainClass.addLogEntry("HandleLeavingPlayer: " + you.getNickName() + " - Playing (was on turn) connection");}
            } else {
                if (JOneServer.DEBUG) {mainClass.addLogEntry("HandleLeavingPlayer: " + you.getNickName() + " (Current: " + this.playerNowPlaying + ") - Playing connection");}
            }
        } else {
            mainClass.refreshLists();
            if (JOneServer.DEBUG) {mainClass.addLogEntry("HandleLeavingPlayer: " + you.getNickName() + " (Current: " + this.playerNowPlaying + ") - Non playing connection");}
        }
    }

    /**
     * Adds cards to the bottom of the draw pile only while a round runs; otherwise the cards are
     * dropped. In both cases the round is checked for too few players only when it is running.
     */
    private void addUnusedCards(Vector cardList) {
        if (isPlaying) {
            cardsUnused.addAll(cardList);
            if (JOneServer.DEBUG) {mainClass.addLogEntry(Integer.toString(cardList.size()) + " cards added to cardsUnused list!");}
            this.checkRunningGame();
        }
    }

    /**
     * Starts a round with a freshly shuffled full deck and the current rule mask. The top card
     * opens the discard pile, seven cards go to each connection, and a random playing nickname
     * other than the last starter gets the first turn with no pending draws.
     */
    void startNewGame() {
        this.isPlaying=true;
        this.gameRules=mainClass.getGameRules();
        //Mische alle Karten
        cardsUnused=getFullCardSet();
        //Nimm erste Karte von stapel
        int firstCard=Integer.parseInt(cardsUnused.elementAt(0).toString());
        cardsUnused.removeElementAt(0);
        this.lastPlayedCard=firstCard;
        cardsPlayed.addElement(Integer.toString(firstCard));
        setPlayerCards(firstCard);

        Vector playerNames = mainClass.getNickNames(JOneServer.TYPE_PLAYING);
        int tmp=-1;
        // randomInt(0,n) gives an index in 0..n-1; the loop repeats until the pick is not
        // lastStartPlayer.
        do {
            tmp=this.randomInt(0,playerNames.size());
        } while (playerNames.elementAt(tmp).toString().equals(lastStartPlayer));
        lastStartPlayer=playerNames.elementAt(tmp).toString();
        setActivePlayer(lastStartPlayer,0);
    }

    /**
     * Deals PLAYER_CARDS cards from the top of the draw pile to every connection returned by
     * getConnections, after resetting its per-round state, and then tells it the opening card.
     * With 3 connections, 108-1-21=86 cards stay in cardsUnused.
     */
    private void setPlayerCards(int firstCard) {
        Vector players = mainClass.getConnections();
        for (int p=0;p<players.size();p++) {
            Connection you = (Connection)players.elementAt(p);
            you.doLastRoundReset();
            for (int i=0;i<this.PLAYER_CARDS;i++) {
                int card=Integer.parseInt(cardsUnused.elementAt(0).toString());
                you.addCard(card);
                cardsUnused.removeElementAt(0);
            }
            you.sendGameStart(firstCard);
        }
    }

    /**
     * Starts a round only when none is running, every connection reports ready and there are at
     * least two connections; otherwise it just refreshes the client lists.
     */
    void checkReady() {
        if (!this.isPlaying) {
            boolean startGame=true;
            Vector players = mainClass.getConnections();
            for (int p=0;p<players.size();p++) {
                Connection you = (Connection)players.elementAt(p);
                if (!you.isReady()) {
                    startGame=false;
                    break;
                }
            }
            // An empty connection list passes the ready loop with startGame still true, so this
            // size check is what blocks a start with zero or one connection.
            if(players.size()<=1) {startGame=false;}
            if (startGame) {
                this.startNewGame();
            } else {
                mainClass.refreshLists();
            }
        }
    }

    /**
     * Ends a running round when players drop out. With one playing nickname left, that player is
     * declared winner without scoring points; with none left, the round is reset silently. The
     * lists are refreshed in every running case.
     */
    void checkRunningGame() {
        if (this.isPlaying) {
            Vector players = mainClass.getNickNames(JOneServer.TYPE_PLAYING);
            if (players.size()==1) {
                //Nur noch ein Spieler übrig
                Connection you = mainClass.getConnectionFromNick(players.firstElement().toString());
                String tmpnick = you.getNickName();
                if (tmpnick!=null) {
                    this.sendGameWon(tmpnick,false);
                } else {
                    this.gameEnd();
                }
            } else if (players.size()==0) {
                this.gameEnd();
            }

            mainClass.refreshLists();
        }
    }

    /**
     * Resets turn state, clears both piles and the stored status. lastStartPlayer is kept, so the
     * next start picks someone else.
     */
    private void gameEnd() {
        this.playerNowPlaying="Unknown";
        this.cardsToDraw=0;
        this.lastPlayedCard=-1;
        this.playerDirectionRight=true;
        this.isPlaying=false;
        mainClass.setGameStatus(null);
        this.cardsPlayed.clear();
        this.cardsUnused.clear();
    }

    /**
     * Moves from anyone other than playerNowPlaying are ignored without a log entry, so only the
     * player on turn can change the game state.
     */
    void checkAction(Connection player, int card) {
        if (JOneServer.DEBUG) {
            mainClass.addLogEntry("Checking player action from player " + player.getNickName() + "!");
            mainClass.addLogEntry("Player now playing: " + this.playerNowPlaying);
            mainClass.addLogEntry("Card action: " + Integer.toString(card));
        }

        if (player.getNickName().equals(this.playerNowPlaying)) {
            handlePlayerAction(player.getNickName(),card);
        }

    }

    /**
     * Builds GAME_STATUS followed by fields joined with "?", for example
     * "Ann?2?true?40?Ann?5?Bob?7" for Ann on turn, two pending draws, direction right, 40 cards in
     * the draw pile and two players. The same string is broadcast and stored through
     * setGameStatus, which gameEnd clears with null.
     */
    void sendGameStatus(int drawCardCount) {
        //Status: current player, draw count, direction, remaining cards and card count of each playing player
        StringBuffer sb = new StringBuffer();
        sb.append(Connection.GAME_STATUS);
        sb.append(this.playerNowPlaying);
        sb.append("?");
        sb.append(drawCardCount);
        sb.append("?");
        sb.append(this.playerDirectionRight);
        sb.append("?");
        sb.append(this.cardsUnused.size());

        Vector players = mainClass.getConnections();
        for (int p=0;p<players.size();p++) {
            Connection you = (Connection)players.elementAt(p);
            if (you.isPlaying()) {
                sb.append("?");
                sb.append(you.getNickName());
                sb.append("?");
                sb.append(you.getCardCount());
            }
        }
        mainClass.broadcast(sb.toString());
        mainClass.setGameStatus(sb.toString());
    }

    /**
     * Ends the round with playerwon as winner. With countPoints, the winner's win counter goes up
     * and each playing player is charged the point sum of the cards left in their hand; without
     * it, everyone gets 0. Each entry reads nick+cards+roundPoints+totalPoints+rounds+wins,
     * entries are joined by "?", and the round is reset afterwards.
     */
    private void sendGameWon(String playerwon, boolean countPoints) {
        StringBuffer sb= new StringBuffer();
        int pointstmp=0;
        Vector players = mainClass.getConnections();
        Connection you = null;
        for (int p=0;p<players.size();p++) {
            you = (Connection)players.elementAt(p);
            if (you.isPlaying()) {
                if (sb.length()>0) {sb.append("?");}
                if (playerwon.equals(you.getNickName()) && countPoints) {
                    you.incrementPlayerWon();
                }
                pointstmp=0;
                if (countPoints) {
                    // Example: a hand of RED_5 and DRAWFOUR scores 5+70=75 points; the winner's
                    // empty hand scores 0.
                    pointstmp=this.getPlayerPoints(you.getCards());
                    if (JOneServer.DEBUG) {mainClass.addLogEntry(you.getNickName() + " Round Card Points: " + Integer.toString(pointstmp));}
                }
                you.setCardPointsLastRound(pointstmp);
                you.incrementCardPointsTotal(pointstmp);
                sb.append(you.getNickName());
                sb.append("+");
                sb.append(you.getCardCount());
                sb.append("+");
                sb.append(you.getCardPointsLastRound());
                sb.append("+");
                sb.append(you.getCardPointsTotal());
                sb.append("+");
                sb.append(you.getRounds());
                sb.append("+");
                sb.append(you.getPlayerWon());
            }
        }
        if (countPoints) {
            // The stored scoreboard changes only for rounds that were decided by play, not by
            // players leaving.
            mainClass.setScoreboard(sb.toString());
        }
        mainClass.broadcast(Connection.GAME_WON + playerwon + "?" + sb.toString());
        this.gameEnd();
    }

    /**
     * Removes realcard from the hand but records card as the top, so a wish such as 97 stays
     * visible to isCardAllowed while the discard pile gets 56. If the hand does not hold the card,
     * no state changes here.
     */
    private void sendPlayedCard(String playername, int card, int realcard) {
        Connection you = mainClass.getConnectionFromNick(playername);
        if (you !=null) {

            if (you.removeCard(realcard))
            {
                this.lastPlayedCard=card;
                cardsPlayed.addElement(Integer.toString(realcard));

                //OK
                mainClass.broadcast(Connection.GAME_MOVE + playername + "?2000?" + Integer.toString(card));
            }
            else
            {
                if (JOneServer.DEBUG) {mainClass.addLogEntry("Can not remove card from player " + playername + "!");}
            }
        }
        else
        {
            if (JOneServer.DEBUG) {mainClass.addLogEntry("Unable to get Connection!");}
        }
    }

    /**
     * Gives the player the top card of the draw pile, refilling it from the discard pile first if
     * it is empty. It returns false after sending GAME_NOCARDS when even the refill leaves
     * nothing, in which case the turn does not move on.
     */
    private boolean sendTakeUpCard(String playername) {
        //Karte anfordern
        if (cardsUnused.size()==0) {
            //Cards are empty, swap cardsPlayed with cardsUnused
            this.swapCards();
        }

        Connection you = mainClass.getConnectionFromNick(playername);

        if (cardsUnused.size()==0) {
            //Still no cards left
            you.send(Connection.GAME_NOCARDS);
            return false;
        }

        int tmpcard=Integer.parseInt(cardsUnused.firstElement().toString());
        you.addCard(tmpcard);
        cardsUnused.removeElementAt(0);

        //OK
        you.send(Connection.GAME_MOVE + playername + "?2001?" + Integer.toString(tmpcard));

        //Tell all clients that the player took up a card
        mainClass.broadcast(Connection.CHAT_MOVE + playername + "?2001");

        // Refills early once one card or none is left, so the next draw normally does not find the
        // pile empty.
        if (cardsUnused.size()<=1) {this.swapCards();}

        return true;
    }

    /**
     * Moves every discard except the top card into the draw pile and shuffles it. Keeping the top
     * card keeps lastPlayedCard consistent with the discard pile. With one discard or none it does
     * nothing, so both piles can stay short.
     */
    private void swapCards() {
        //Nothing to swap
        if (cardsPlayed.size()<=1) {return;}

        //cardsPlayed->cardsUnused
        while (cardsPlayed.size()>1) {
            cardsUnused.addElement(cardsPlayed.elementAt(0));
            cardsPlayed.removeElementAt(0);
        }
        if (JOneServer.DEBUG) {
            System.out.println("Last card of cardsPlayed Vector: " + cardsPlayed.elementAt(0).toString()); //Debugzeug!!
            System.out.println("Last card of lastPlayedCard Integer: " + Integer.toString(this.lastPlayedCard)); //Debugzeug!!
        }

        //cardsPlayed keeps its last card
        //cardsUnused = mischen
        Collections.shuffle(cardsUnused);

        //Inform clients about the reshuffled stack
        mainClass.broadcast(Connection.GAME_MOVE + "Server?2002?" + Integer.toString(lastPlayedCard));
    }

    /**
     * Applies one move from the player on turn. BACK means draw. Codes above BACK are wilds with a
     * color wish and are decoded to the real card. While draws are pending, only a stackable draw
     * card is accepted. Otherwise the card must be in the hand and either allowed by isCardAllowed
     * or forced through by RULE_ALLCARDS. Rejected moves leave the turn unchanged.
     */
    private void handlePlayerAction(String playername, int card) {
        try {
            int addition=0;
            int drawValue=0;
            boolean nextMove=false;

            if (card == BACK) {
                //Player has to take up a card to continue playing
                nextMove = sendTakeUpCard(playername);
            } else if (card>BACK) {
                //Spieler weiss, welche Farbe er will
                if (card-RED_BLANK==CHOOSECOLOR) {addition=RED_BLANK;}
                else if (card-BLUE_BLANK==CHOOSECOLOR) {addition=BLUE_BLANK;}
                else if (card-YELLOW_BLANK==CHOOSECOLOR) {addition=YELLOW_BLANK;}
                else if (card-GREEN_BLANK==CHOOSECOLOR) {addition=GREEN_BLANK;}
                else if (card-RED_BLANK==DRAWFOUR) {addition=RED_BLANK;}
                else if (card-BLUE_BLANK==DRAWFOUR) {addition=BLUE_BLANK;}
                else if (card-YELLOW_BLANK==DRAWFOUR) {addition=YELLOW_BLANK;}
                else if (card-GREEN_BLANK==DRAWFOUR) {addition=GREEN_BLANK;}

                //Karte setzen
                int realcard=card-addition;
                drawValue=getDrawValue(realcard);

                // With a penalty pending, a card that fails isCumulatedAllowed is ignored without
                // a log entry; the player has to answer with BACK instead.
                if (cardsToDraw>0) {
                    if (!this.hasCard(playername,realcard)) {
                        mainClass.addLogEntry("Player " + playername + " played a not owned card!");
                    } else if (isCumulatedAllowed(realcard)) {
                        nextMove=true;
                        this.lastMoveAllowed=true;
                        this.sendPlayedCard(playername,card,realcard);
                    }
                } else {
                    //Spieler besitzt die gesendete Karte nicht
                    if (!this.hasCard(playername,realcard)) {
                        mainClass.addLogEntry("Player " + playername + " played a not owned card!");
                    }
                    else {
                        if (isCardAllowed(realcard)) {
                            nextMove=true;
                            this.lastMoveAllowed=true;
                            this.sendPlayedCard(playername, card, realcard);
                        } else {
                            // RULE_ALLCARDS accepts a card that breaks the matching rules and
                            // marks it through lastMoveAllowed=false.
                            if ((gameRules & JOneServer.RULE_ALLCARDS)==JOneServer.RULE_ALLCARDS) {
                                nextMove=true;
                                this.lastMoveAllowed=false;
                                this.sendPlayedCard(playername, card, realcard);
                            } else {
                                //Invalid move
                                if (JOneServer.DEBUG) {mainClass.addLogEntry("Player " + playername + " played not allowed card " + Integer.toString(card));}
                            }
                        }
                    }
                }
            } else {
                //Kartenwert?
                drawValue=getDrawValue(card);

                if (cardsToDraw>0) {
                    if (!this.hasCard(playername,card)) {
                        mainClass.addLogEntry("Player " + playername + " played a not owned card!");
                    } else if (isCumulatedAllowed(card)) {
                        nextMove=true;
                        this.lastMoveAllowed=true;

                        this.sendPlayedCard(playername,card,card);
                    }
                } else {
                    //Spieler besitzt die gesendete Karte nicht
                    if (!this.hasCard(playername,card)) {
                        mainClass.addLogEntry("Player " + playername + " played a not owned card!");
                    }
                    else {
                        if (isCardAllowed(card)) {
                            nextMove=true;
                            this.lastMoveAllowed=true;
                            this.sendPlayedCard(playername, card, card);
                        } else {
                            if ((this.gameRules & JOneServer.RULE_ALLCARDS)==JOneServer.RULE_ALLCARDS) {
                                nextMove=true;
                                this.lastMoveAllowed=false;
                                this.sendPlayedCard(playername, card, card);
                            } else {
                                //Invalid move
                                if (JOneServer.DEBUG) {mainClass.addLogEntry("Player " + playername + " played not allowed card " + Integer.toString(card));}
                            }
                        }
                    }
                }
            }

            // Runs only after an accepted play or a successful draw. Reverse cards flip direction
            // here before getNextPlayer reads it.
            if (nextMove) {
                //Spielrichtung wechseln, only once the card is really played
                if (this.isGameDirection(card)) {
                    this.playerDirectionRight=!this.playerDirectionRight;
                }
                //nextMove - sehen wir mal ob schon jemand gewonnen hat
                String playerWon = this.getPlayerWon();
                if (JOneServer.DEBUG) {mainClass.addLogEntry("PlayerWon: " + playerWon + " - drawValue: " + drawValue + " - cardsToDraw: " + cardsToDraw);}
                // Emptying the hand with a draw card does not win at once. The next player is
                // still given the penalty, and the win is declared in the BACK branch once that
                // penalty is fully drawn.
                if (playerWon!=null && drawValue==0 && cardsToDraw ==0) {
                    //We have a magic winner here
                    this.sendGameWon(playerWon,true);
                } else if (card==BACK) {
                    // Example: Ann plays her last card, a DRAWTWO, so Bob has cardsToDraw 2. Bob's
                    // first BACK lowers it to 1 and the turn stays with him. His second BACK
                    // lowers it to 0, getPlayerWon still returns Ann, and she wins with points
                    // counted.
                    if (cardsToDraw>0) {
                        //Player draws the pending cards one by one, count 1 down
                        if (JOneServer.DEBUG) {mainClass.addLogEntry("Same player has to draw " + Integer.toString(cardsToDraw-1) + " more!");}
                        this.sendGameStatus(--cardsToDraw);
                    }
                    // A plain draw with no penalty pending also ends the turn, since
                    // getNextPlayer(BACK) is the next player without a skip.
                    if (playerWon==null && this.cardsToDraw==0) {
                        this.setActivePlayer(getNextPlayer(card),drawValue);
                    } else if(playerWon!=null && this.cardsToDraw==0) {
                        this.sendGameWon(playerWon,true);
                    }
                } else {
                    // drawValue is added to any pending count, so stacked draw cards accumulate: 2
                    // pending plus a DRAWTWO leaves 4 for the next player.
                    this.setActivePlayer(getNextPlayer(card),drawValue);
                }
            }
        }
        catch(Exception e) {
            mainClass.printDebugLog(e);
        }
    }

    /**
     * Matches the card's decimal string against the hand, since hands hold strings, not Integers.
     */
    private boolean hasCard(String playername, int card) {
        //Karte vorhanden?
        Connection you = mainClass.getConnectionFromNick(playername);
        Vector cards = you.getCards();
        if (cards.indexOf(Integer.toString(card))==-1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the nickname of a playing connection whose hand is empty (the last one found if
     * there are several), or null.
     */
    private String getPlayerWon() {
        String retValue=null;
        Vector players = mainClass.getConnections();
        Connection you = null;
        for (int p=0;p<players.size();p++) {
            you = (Connection)players.elementAt(p);
            if (you.isPlaying()) {
                if (you.getCardCount()==0) {
                    retValue=you.getNickName();        }
            }
        }
        return retValue;
    }

    /**
     * Adds drawcount to the pending draws rather than replacing them, then broadcasts the new
     * status.
     */
    private void setActivePlayer(String playerName,int drawcount) {
        this.playerNowPlaying=playerName;
        this.cardsToDraw+=drawcount;
        if (JOneServer.DEBUG) {mainClass.addLogEntry(playerName + " is next player with drawcount " + Integer.toString(this.cardsToDraw) + "!");}
        this.sendGameStatus(cardsToDraw);
    }

    /**
     * Stacking is allowed only under RULE_CUMULATECARDS, and only when the new card's draw value
     * equals the top card's. The wish offset is removed from the top first; for example 84 becomes
     * 57, value 4, so only a DRAWFOUR may follow it. Color is not compared, so a red draw-two may
     * follow a blue one.
     */
    private boolean isCumulatedAllowed(int card) {
        if ((this.gameRules&JOneServer.RULE_CUMULATECARDS)==JOneServer.RULE_CUMULATECARDS) {
            int newDrawValue=getDrawValue(card);
            int lastDrawValue=getDrawValue(lastPlayedCard-getColorWish(lastPlayedCard));
            if (newDrawValue==lastDrawValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides if card (already decoded) may go on lastPlayedCard. The checks run in order: a wish
     * card rules out CHOOSECOLOR; a bare CHOOSECOLOR is always allowed; a bare wild on top allows
     * anything; a wish allows only the wished color's cards 0-12. After that, DRAWFOUR, the same
     * color or the same face (only on colored tops) turn the result to true.
     */
    private boolean isCardAllowed(int card) {
        //Validation of current card if its allowed
        boolean retValue=false;
        int cardTarget=lastPlayedCard;

        if (JOneServer.DEBUG) {
            mainClass.addLogEntry("Last card: " + Integer.toString(cardTarget));
            mainClass.addLogEntry("New card: " + Integer.toString(card));
        }

        //No colorselection card on top of a color wish
        if (cardTarget>BACK && card==CHOOSECOLOR) {retValue=false;}

        //Any player is allowed to send a colorselection card
        else if (card==CHOOSECOLOR) {retValue=true;}

        //Any card is allowed on a colorselection card without color wish
        else if (this.isColorSelectionCard(cardTarget)) {retValue=true;}

        //After a color wish, only the wished color is allowed
        else if (cardTarget>BACK) {
            //Red
            if (cardTarget-RED_BLANK==CHOOSECOLOR) {if (card>=RED_0 && card<=RED_SKIP) {retValue=true;}}
            //Blue
            else if (cardTarget-BLUE_BLANK==CHOOSECOLOR) {if (card>=BLUE_0 && card<=BLUE_SKIP) {retValue=true;}}
            //Yellow
            else if (cardTarget-YELLOW_BLANK==CHOOSECOLOR) {if (card>=YELLOW_0 && card<=YELLOW_SKIP) {retValue=true;}}
            //Green
            else if (cardTarget-GREEN_BLANK==CHOOSECOLOR) {if (card>=GREEN_0 && card<=GREEN_SKIP) {retValue=true;}}
            //Red
            else if (cardTarget-RED_BLANK==DRAWFOUR) {if (card>=RED_0 && card<=RED_SKIP) {retValue=true;}}
            //Blue
            else if (cardTarget-BLUE_BLANK==DRAWFOUR) {if (card>=BLUE_0 && card<=BLUE_SKIP) {retValue=true;}}
            //Yellow
            else if (cardTarget-YELLOW_BLANK==DRAWFOUR) {if (card>=YELLOW_0 && card<=YELLOW_SKIP) {retValue=true;}}
            //Green
            else if (cardTarget-GREEN_BLANK==DRAWFOUR) {if (card>=GREEN_0 && card<=GREEN_SKIP) {retValue=true;}}
        }
        // Applied after the branches above, so DRAWFOUR is accepted even on a color wish.
        if (card==DRAWFOUR) {retValue=true;} //A DRAWFOUR may be played on every card
        // Each color range stops at SKIP, so a BLANK code never counts as matching by color.
        if (cardTarget>=RED_0 && cardTarget<=RED_SKIP && card>=RED_0 && card<=RED_SKIP) {retValue=true;}
        if (cardTarget>=BLUE_0 && cardTarget<=BLUE_SKIP && card>=BLUE_0 && card<=BLUE_SKIP) {retValue=true;}
        if (cardTarget>=YELLOW_0 && cardTarget<=YELLOW_SKIP && card>=YELLOW_0 && card<=YELLOW_SKIP) {retValue=true;}
        if (cardTarget>=GREEN_0 && cardTarget<=GREEN_SKIP && card>=GREEN_0 && card<=GREEN_SKIP) {retValue=true;}
        // Same face in another color. Example: top RED_7 (7%14=7) accepts BLUE_7 (35%14=7);
        // RED_SKIP (12) accepts GREEN_SKIP (54%14=12).
        if (!retValue) {
            if (cardTarget<CHOOSECOLOR) {
                int tmp1=card%14;
                int tmp2=cardTarget%14;
                if (tmp1==tmp2) {retValue=true;}
            }
        }
        return retValue;
    }

    /**
     * True only for a bare wild without a wish, which lets any card follow it.
     */
    private boolean isColorSelectionCard(int card) {
        if (card==CHOOSECOLOR) {return true;}
        if (card==DRAWFOUR) {return true;}
        return false;
    }

    /**
     * Penalty size a card adds: 2 for any draw-two, 4 for DRAWFOUR, 0 otherwise, wish codes
     * included.
     */
    private int getDrawValue(int card) {
        int retValue=0;
        switch (card) {
            case RED_DRAWTWO:
            case YELLOW_DRAWTWO:
            case BLUE_DRAWTWO:
            case GREEN_DRAWTWO: retValue=2;
                break;
            case DRAWFOUR: retValue=4;
                break;
            default: retValue=0;
                break;
        }
        return retValue;
    }

    private boolean isGameDirection(int card) {
        boolean retValue=false;
        switch (card) {
            case RED_LEFTRIGHT:
            case YELLOW_LEFTRIGHT:
            case BLUE_LEFTRIGHT:
            case GREEN_LEFTRIGHT: retValue=true;
                break;
            default: retValue=false;
                break;
        }
        return retValue;
    }

    /**
     * Returns the BLANK code that was added to a wild to encode a color wish, so that subtracting
     * it gives the real wild; 0 for codes up to BACK.
     */
    private int getColorWish(int card) {
        //Player tells addition via card, correct addition is returned here
        int addition=0;

        if (card>BACK) {
            //Spieler weiss, welche Farbe er will
            if (card-RED_BLANK==CHOOSECOLOR) {addition=RED_BLANK;}
            else if (card-BLUE_BLANK==CHOOSECOLOR) {addition=BLUE_BLANK;}
            else if (card-YELLOW_BLANK==CHOOSECOLOR) {addition=YELLOW_BLANK;}
            else if (card-GREEN_BLANK==CHOOSECOLOR) {addition=GREEN_BLANK;}
            else if (card-RED_BLANK==DRAWFOUR) {addition=RED_BLANK;}
            else if (card-BLUE_BLANK==DRAWFOUR) {addition=BLUE_BLANK;}
            else if (card-YELLOW_BLANK==DRAWFOUR) {addition=YELLOW_BLANK;}
            else if (card-GREEN_BLANK==DRAWFOUR) {addition=GREEN_BLANK;}
        }
        return addition;
    }

    /**
     * Sums cardPoints over the given hand; a null hand scores 0. Example: RED_9, GREEN_SKIP and
     * CHOOSECOLOR give 9+20+50=79.
     */
    int getPlayerPoints(Vector cardsGambler) {
        //Summe der Punktwerte der uebergebenen Karten
        int result=0;

        if (cardsGambler!=null)
        {
            //Jede Karte hat einen Punktwert
            for (int i=0;i<cardsGambler.size();++i)
            {
                result+=cardPoints[Integer.parseInt(cardsGambler.elementAt(i).toString())];
            }
            return result;
        }
        return result;
    }

    /**
     * Moves one or two seats from the current player in the playing list, depending on the
     * direction. Example with three players, right, index 2 and skip: (2+2)%3=1. If the current
     * nickname is not in the list, index -1 moves right to seat 0.
     */
    private String getNextPlayer(boolean skip) {
        //Naechsten Spieler finden
        Vector playerNames=mainClass.getNickNames(JOneServer.TYPE_PLAYING); //List of playing players
        int pos = playerNames.indexOf(this.playerNowPlaying);
        if (playerDirectionRight) {
            //Player direction is clockwise
            if (skip) {
                pos=(pos+2)%playerNames.size();
            } else {
                pos=(pos+1)%playerNames.size();
            }
            return playerNames.elementAt(pos).toString();
        } else {
            //Player direction is counterclockwise
            //Negative positions wrap around to the end of the list
            if (skip) {pos-=2;} else {pos-=1;}
            if (pos==-1) {
                return playerNames.lastElement().toString();
            } else if (pos==-2) {
                return playerNames.elementAt(playerNames.size()-2).toString();
            } else {
                return playerNames.elementAt(pos).toString();
            }
        }
    }

    /**
     * Skip cards move two seats. With exactly two players a reverse card acts as a skip too, so
     * the same player moves again: (pos+2)%2 equals pos.
     */
    private String getNextPlayer(int card) {
        boolean skip=false;
        switch(card) {
            case RED_SKIP:
            case YELLOW_SKIP:
            case BLUE_SKIP:
            case GREEN_SKIP: skip=true;
                break;
            default: skip=false;
                break;
        }

        if (mainClass.getPlayerCount()==2) {
            //RED_LEFTRIGHT=11; YELLOW_LEFTRIGHT=25; BLUE_LEFTRIGHT=39; GREEN_LEFTRIGHT=53;
            switch (card) {
                case RED_LEFTRIGHT:
                case YELLOW_LEFTRIGHT:
                case BLUE_LEFTRIGHT:
                case GREEN_LEFTRIGHT: skip=true;
                    break;
                default: break;
            }
        }
        return getNextPlayer(skip);
    }

    // rules taken at the start of the round being played
    long getGameRules() {
        return gameRules;
    }

    /**
     * Returns minInt plus a value in 0..maxInt-1, so startNewGame's call with minInt 0 yields a
     * valid list index.
     */
    private int randomInt(int minInt, int maxInt) {
        return (minInt + Math.abs(sr.nextInt()) % maxInt);
    }

    /**
     * Builds the 108-card deck. Each color has one 0, two each of 1-9, two draw-two, two reverse
     * and two skip (25 cards), for 100 colored cards, plus four CHOOSECOLOR and four DRAWFOUR.
     * BLANK codes are never dealt.
     */
    private Vector getFullCardSet() {
        Vector tmp = new Vector();
        tmp.addElement(Integer.toString(RED_0));
        tmp.addElement(Integer.toString(RED_1));
        tmp.addElement(Integer.toString(RED_2));
        tmp.addElement(Integer.toString(RED_3));
        tmp.addElement(Integer.toString(RED_4));
        tmp.addElement(Integer.toString(RED_5));
        tmp.addElement(Integer.toString(RED_6));
        tmp.addElement(Integer.toString(RED_7));
        tmp.addElement(Integer.toString(RED_8));
        tmp.addElement(Integer.toString(RED_9));
        tmp.addElement(Integer.toString(RED_DRAWTWO));
        tmp.addElement(Integer.toString(RED_LEFTRIGHT));
        tmp.addElement(Integer.toString(RED_SKIP));
        tmp.addElement(Integer.toString(RED_1));
        tmp.addElement(Integer.toString(RED_2));
        tmp.addElement(Integer.toString(RED_3));
        tmp.addElement(Integer.toString(RED_4));
        tmp.addElement(Integer.toString(RED_5));
        tmp.addElement(Integer.toString(RED_6));
        tmp.addElement(Integer.toString(RED_7));
        tmp.addElement(Integer.toString(RED_8));
        tmp.addElement(Integer.toString(RED_9));
        tmp.addElement(Integer.toString(RED_DRAWTWO));
        tmp.addElement(Integer.toString(RED_LEFTRIGHT));
        tmp.addElement(Integer.toString(RED_SKIP));
        tmp.addElement(Integer.toString(YELLOW_0));
        tmp.addElement(Integer.toString(YELLOW_1));
        tmp.addElement(Integer.toString(YELLOW_2));
        tmp.addElement(Integer.toString(YELLOW_3));
        tmp.addElement(Integer.toString(YELLOW_4));
        tmp.addElement(Integer.toString(YELLOW_5));
        tmp.addElement(Integer.toString(YELLOW_6));
        tmp.addElement(Integer.toString(YELLOW_7));
        tmp.addElement(Integer.toString(YELLOW_8));
        tmp.addElement(Integer.toString(YELLOW_9));
        tmp.addElement(Integer.toString(YELLOW_DRAWTWO));
        tmp.addElement(Integer.toString(YELLOW_LEFTRIGHT));
        tmp.addElement(Integer.toString(YELLOW_SKIP));
        tmp.addElement(Integer.toString(YELLOW_1));
        tmp.addElement(Integer.toString(YELLOW_2));
        tmp.addElement(Integer.toString(YELLOW_3));
        tmp.addElement(Integer.toString(YELLOW_4));
        tmp.addElement(Integer.toString(YELLOW_5));
        tmp.addElement(Integer.toString(YELLOW_6));
        tmp.addElement(Integer.toString(YELLOW_7));
        tmp.addElement(Integer.toString(YELLOW_8));
        tmp.addElement(Integer.toString(YELLOW_9));
        tmp.addElement(Integer.toString(YELLOW_DRAWTWO));
        tmp.addElement(Integer.toString(YELLOW_LEFTRIGHT));
        tmp.addElement(Integer.toString(YELLOW_SKIP));
        tmp.addElement(Integer.toString(BLUE_0));
        tmp.addElement(Integer.toString(BLUE_1));
        tmp.addElement(Integer.toString(BLUE_2));
        tmp.addElement(Integer.toString(BLUE_3));
        tmp.addElement(Integer.toString(BLUE_4));
        tmp.addElement(Integer.toString(BLUE_5));
        tmp.addElement(Integer.toString(BLUE_6));
        tmp.addElement(Integer.toString(BLUE_7));
        tmp.addElement(Integer.toString(BLUE_8));
        tmp.addElement(Integer.toString(BLUE_9));
        tmp.addElement(Integer.toString(BLUE_DRAWTWO));
        tmp.addElement(Integer.toString(BLUE_LEFTRIGHT));
        tmp.addElement(Integer.toString(BLUE_SKIP));
        tmp.addElement(Integer.toString(BLUE_1));
        tmp.addElement(Integer.toString(BLUE_2));
        tmp.addElement(Integer.toString(BLUE_3));
        tmp.addElement(Integer.toString(BLUE_4));
        tmp.addElement(Integer.toString(BLUE_5));
        tmp.addElement(Integer.toString(BLUE_6));
        tmp.addElement(Integer.toString(BLUE_7));
        tmp.addElement(Integer.toString(BLUE_8));
        tmp.addElement(Integer.toString(BLUE_9));
        tmp.addElement(Integer.toString(BLUE_DRAWTWO));
        tmp.addElement(Integer.toString(BLUE_LEFTRIGHT));
        tmp.addElement(Integer.toString(BLUE_SKIP));
        tmp.addElement(Integer.toString(GREEN_0));
        tmp.addElement(Integer.toString(GREEN_1));
        tmp.addElement(Integer.toString(GREEN_2));
        tmp.addElement(Integer.toString(GREEN_3));
        tmp.addElement(Integer.toString(GREEN_4));
        tmp.addElement(Integer.toString(GREEN_5));
        tmp.addElement(Integer.toString(GREEN_6));
        tmp.addElement(Integer.toString(GREEN_7));
        tmp.addElement(Integer.toString(GREEN_8));
        tmp.addElement(Integer.toString(GREEN_9));
        tmp.addElement(Integer.toString(GREEN_DRAWTWO));
        tmp.addElement(Integer.toString(GREEN_LEFTRIGHT));
        tmp.addElement(Integer.toString(GREEN_SKIP));
        tmp.addElement(Integer.toString(GREEN_1));
        tmp.addElement(Integer.toString(GREEN_2));
        tmp.addElement(Integer.toString(GREEN_3));
        tmp.addElement(Integer.toString(GREEN_4));
        tmp.addElement(Integer.toString(GREEN_5));
        tmp.addElement(Integer.toString(GREEN_6));
        tmp.addElement(Integer.toString(GREEN_7));
        tmp.addElement(Integer.toString(GREEN_8));
        tmp.addElement(Integer.toString(GREEN_9));
        tmp.addElement(Integer.toString(GREEN_DRAWTWO));
        tmp.addElement(Integer.toString(GREEN_LEFTRIGHT));
        tmp.addElement(Integer.toString(GREEN_SKIP));
        tmp.addElement(Integer.toString(CHOOSECOLOR));
        tmp.addElement(Integer.toString(DRAWFOUR));
        tmp.addElement(Integer.toString(CHOOSECOLOR));
        tmp.addElement(Integer.toString(DRAWFOUR));
        tmp.addElement(Integer.toString(CHOOSECOLOR));
        tmp.addElement(Integer.toString(DRAWFOUR));
        tmp.addElement(Integer.toString(CHOOSECOLOR));
        tmp.addElement(Integer.toString(DRAWFOUR));

        // Returned already shuffled; startNewGame deals from index 0.
        Collections.shuffle(tmp);
        return tmp;
    }

    /**
     * Fills the score table read by getPlayerPoints; entries not set here remain 0.
     */
    private void fillCardPoints() {
        // Alle Karten haben einen Punktwert zugeteilt bekommen
        cardPoints[RED_0]=0;
        cardPoints[RED_1]=1;
        cardPoints[RED_2]=2;
        cardPoints[RED_3]=3;
        cardPoints[RED_4]=4;
        cardPoints[RED_5]=5;
        cardPoints[RED_6]=6;
        cardPoints[RED_7]=7;
        cardPoints[RED_8]=8;
        cardPoints[RED_9]=9;
        cardPoints[RED_DRAWTWO]=20;
        cardPoints[RED_LEFTRIGHT]=20;
        cardPoints[RED_SKIP]=20;
        cardPoints[RED_BLANK]=0;
        cardPoints[YELLOW_0]=0;
        cardPoints[YELLOW_1]=1;
        cardPoints[YELLOW_2]=2;
        cardPoints[YELLOW_3]=3;
        cardPoints[YELLOW_4]=4;
        cardPoints[YELLOW_5]=5;
        cardPoints[YELLOW_6]=6;
        cardPoints[YELLOW_7]=7;
        cardPoints[YELLOW_8]=8;
        cardPoints[YELLOW_9]=9;
        cardPoints[YELLOW_DRAWTWO]=20;
        cardPoints[YELLOW_LEFTRIGHT]=20;
        cardPoints[YELLOW_SKIP]=20;
        cardPoints[YELLOW_BLANK]=0;
        cardPoints[BLUE_0]=0;
        cardPoints[BLUE_1]=1;
        cardPoints[BLUE_2]=2;
        cardPoints[BLUE_3]=3;
        cardPoints[BLUE_4]=4;
        cardPoints[BLUE_5]=5;
        cardPoints[BLUE_6]=6;
        cardPoints[BLUE_7]=7;
        cardPoints[BLUE_8]=8;
        cardPoints[BLUE_9]=9;
        cardPoints[BLUE_DRAWTWO]=20;
        cardPoints[BLUE_LEFTRIGHT]=20;
        cardPoints[BLUE_SKIP]=20;
        cardPoints[BLUE_BLANK]=0;
        cardPoints[GREEN_0]=0;
        cardPoints[GREEN_1]=1;
        cardPoints[GREEN_2]=2;
        cardPoints[GREEN_3]=3;
        cardPoints[GREEN_4]=4;
        cardPoints[GREEN_5]=5;
        cardPoints[GREEN_6]=6;
        cardPoints[GREEN_7]=7;
        cardPoints[GREEN_8]=8;
        cardPoints[GREEN_9]=9;
        cardPoints[GREEN_DRAWTWO]=20;
        cardPoints[GREEN_LEFTRIGHT]=20;
        cardPoints[GREEN_SKIP]=20;
        cardPoints[GREEN_BLANK]=0;
        cardPoints[CHOOSECOLOR]=50;
        cardPoints[DRAWFOUR]=70;
        cardPoints[SELECT]=0;
        cardPoints[BACK]=0;
    }
}
